/*
 * Turns EPG JSON into Programme objects. fromJSON walks the epg array of a schedule response and
 * builds each entry with programmeFromJSON, which reads required text, duration and genres plus
 * start and stop timestamps. actualFromJSON instead reads only the first entry for one channel id
 * from an epg object keyed by id, and derives the duration from start and stop. A date parse
 * failure is printed and skips the remaining date assignments.
 */
package sk.quavebex.tinetmobile.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgrammeFactory {

    /*
     * Extracts list of programme from the "count" and "epg" values of the json object.
     * Returns null when count is not positive.
     */
    public static List<Programme> fromJSON(JSONObject obj) {
        // JSON errors are caught below, so the caller gets whatever was built before the failure:
        // an empty list if count is missing, a partial list if an entry is malformed.
        List<Programme> programmes = new ArrayList<>();

        try {
            int count = obj.getInt("count");
            if (count > 0) {
                JSONArray epg = obj.getJSONArray("epg");

                // Iterates the array's real length; count only decides between the list and the
                // null return.
                for (int i = 0; i < epg.length(); i++) {
                    programmes.add(programmeFromJSON(epg.getJSONObject(i)));
                }
            }
            else {
                programmes = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return programmes;
    }

    private static Programme programmeFromJSON(JSONObject obj) throws JSONException {
        Programme programme = new Programme();
        programme.title = obj.getString("title");
        programme.description = obj.getString("description");
        programme.duration = obj.getInt("duration");
        programme.genres = getGenres(obj.getJSONArray("genres"));
        // The trailing Z pattern letter expects a numeric zone offset such as +0100.
        String format = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.getDefault());
        try {
            programme.start = parser.parse(obj.getString("start"));
            programme.stop = parser.parse(obj.getString("stop"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // archived and image are optional, giving false and an empty string when missing, while
        // the fields above throw JSONException and end the loop in fromJSON.
        programme.archived = obj.optBoolean("archived", false);
        programme.image = obj.optString("image");

        return programme;
    }

    /**
     * Copies the genre strings in array order.
     */
    private static ArrayList<String> getGenres(JSONArray genresJSON) throws JSONException {
        ArrayList<String> genres = new ArrayList<>();

        for (int i = 0; i < genresJSON.length(); i++) {
            genres.add(genresJSON.getString(i));
        }

        return genres;
    }

    /*
     * Extracts the actual programme of the channel with the given id,
     * or null when there is none.
     */
    public static Programme actualFromJSON(JSONObject obj, String id) throws JSONException {
        Programme programme = null;
        // optJSONObject returns null for a missing key, so an absent epg object or channel id
        // yields null rather than an exception; a channel present without an epg array still
        // throws.
        JSONObject jsonEpg = obj.optJSONObject("epg");
        if (jsonEpg != null) {
            JSONObject jsonChannel = jsonEpg.optJSONObject(id);
            if (jsonChannel != null) {
                JSONArray epg = jsonChannel.getJSONArray("epg");
                // Only the first entry is read, as the current programme; an empty array throws.
                JSONObject jsonActual = epg.getJSONObject(0);
                programme = new Programme();
                programme.title = jsonActual.optString("title");
                // The description here comes from the desc key, unlike the description key read in
                // programmeFromJSON.
                programme.description = jsonActual.optString("desc");
                String format = "yyyy-MM-dd'T'HH:mm:ssZ";
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.getDefault());
                try {
                    programme.start = parser.parse(jsonActual.getString("start"));
                    programme.stop = parser.parse(jsonActual.getString("stop"));
                    // Stop gains one second so the span counts inclusively: start 20:00:00 and
                    // stop 20:59:59 give a duration of 3600 seconds.
                    programme.stop.setTime(programme.stop.getTime() + 1000);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long start = programme.start.getTime();
                long stop = programme.stop.getTime();
                programme.duration = (int) ((stop - start) / 1000);
            }
        }
        return programme;
    }
}
