/*
 * Turns a JSON array of channel objects into Channel instances and drops any element that is not
 * an object or lacks a required field. Ordinary channels get their EPG and archive fragments
 * built, while entries carrying an addonId are treated as plugins and get addon fields instead.
 */
package sk.quavebex.tinetmobile.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelFactory {

    private static Channel channelFromJSON(JSONObject jsonObject) {
        Channel channel = new Channel();
        try {
            channel.id = jsonObject.getString("id");
            channel.name = jsonObject.getString("name");
            // logo and description use optString, so a missing key gives an empty string rather
            // than dropping the channel; id, name, archive, adult, stream and id_content are
            // required.
            channel.logo = jsonObject.optString("logo");
            channel.archive = jsonObject.getBoolean("archive");
            channel.adult = jsonObject.getBoolean("adult");
            //Stream je JSONArray streamov, takze si vsetky streamy nacitam do listu
            JSONArray streamJsonArray = jsonObject.getJSONArray("stream");
            // A single stream entry that is not an object throws and drops the whole channel.
            for (int i = 0; i < streamJsonArray.length(); i++) {
                JSONObject streamJson = streamJsonArray.getJSONObject(i);
                channel.streams.streams.add(new Stream(streamJson));
            }
            channel.content_id = jsonObject.getString("id_content");
            channel.description = jsonObject.optString("description");

            // The plugin case needs all four addon fields; for other channels, createFragments
            // runs after content_id has been read, which it depends on.
            channel.isPlugin = jsonObject.has("addonId");
            if (channel.isPlugin) {
                channel.addonId = jsonObject.getString("addonId");
                channel.addonName = jsonObject.getString("addonName");
                channel.addonDescription = jsonObject.getString("addonDescription");
                channel.addonCreated = jsonObject.getString("addonCreated");
            } else {
                channel.createFragments();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // a channel without a required field is left out
            return null;
        }
        return channel;
    }

    public static ArrayList<Channel> fromJSON(JSONArray jsonArray) {
        ArrayList<Channel> channels = new ArrayList<>(jsonArray.length());

        // Process each result in json array, decode and convert to business
        // object
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject channelJson = null;
            try {
                channelJson = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            Channel channel = channelFromJSON(channelJson);
            if (channel != null) {
                channels.add(channel);
            }
        }

        return channels;
    }
}
