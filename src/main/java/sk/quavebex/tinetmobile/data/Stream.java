/*
 * Parses one stream entry from JSON: the url is required, the type and human-readable quality are
 * optional, and cache details are read only when a cache object is present. qualityMark ranks
 * streams numerically from quality_id and resolution, or is -1 when quality_id is absent.
 */
package sk.quavebex.tinetmobile.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Stream {
    private int qualityMark;
    private String url;
    public int typeId;
    private String quality;
    private String server;
    private String distance;
    private String service;

    public Stream(JSONObject jsonStream) throws JSONException {
        url = jsonStream.getString("url");
        // optInt gives 0 when type_id is missing.
        typeId = jsonStream.optInt("type_id");
        quality = jsonStream.optString("quality_human");
        // When cache exists, its distance, name and service are all required; otherwise all three
        // stay null.
        if (jsonStream.has("cache")) {
            JSONObject cache = jsonStream.getJSONObject("cache");
            distance = cache.getString("distance");
            server = cache.getString("name");
            service = cache.getString("service");
        }
        else {
            distance = null;
            server = null;
            service = null;
        }
        // resolution is required whenever quality_id is present, or getInt throws.
        if (jsonStream.has("quality_id")) {
            int qualityId = jsonStream.getInt("quality_id");
            int resolution = jsonStream.getInt("resolution");
            // Only 1080 raises the mark; 720 and any other resolution count as 0.
            int resMark = 0;
            if (resolution == 720) {
                resMark = 0;
            } else if (resolution == 1080) {
                resMark = 1;
            }
            // Each quality step adds 2, so marks run 0 to 5: quality_id 2 at 1080 gives 1 + 2 = 3.
            // Any other quality_id leaves qualityMark at its default 0.
            switch (qualityId) {
                case 1:
                    qualityMark = resMark;
                    break;
                case 2:
                    qualityMark = resMark + 2;
                    break;
                case 3:
                    qualityMark = resMark + 4;
                    break;
            }
        }
        else {
            qualityMark = -1;
        }
    }

    public String getUrl() {
        return url;
    }

    public String getQuality() {
        return quality;
    }

    public String getServer() {
        return server;
    }

    public String getDistance() {
        return distance;
    }

    public String getService() {
        return service;
    }

    public int getQualityMark() {
        return qualityMark;
    }
}
