/*
 * Builds CacheServer objects from a JSON array and drops any element that is not an object or
 * lacks name, url or test; time is not set here, so it stays 0.
 */
package sk.quavebex.tinetmobile.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheServerFactory {

    public static CacheServer serverFromJSON(JSONObject jsonObject) {
        CacheServer cacheServer = new CacheServer();
        try {
            // getString throws on a missing key, and the catch turns that into a null result.
            cacheServer.name = jsonObject.getString("name");
            cacheServer.url = jsonObject.getString("url");
            cacheServer.testUrl = jsonObject.getString("test");
        } catch (JSONException e) {
            e.printStackTrace();
            // a server without a required field is left out
            return null;
        }
        return cacheServer;
    }

    public static ArrayList<CacheServer> fromJSON(JSONArray jsonArray) {
        // The capacity is the array length, but the result is shorter when elements are dropped;
        // an empty array gives an empty list.
        ArrayList<CacheServer> servers = new ArrayList<>(jsonArray.length());

        // Process each result in json array, decode and convert to business
        // object
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject serverJson = null;
            try {
                serverJson = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            CacheServer cacheServer = serverFromJSON(serverJson);
            if (cacheServer != null) {
                servers.add(cacheServer);
            }
        }

        return servers;
    }
}
