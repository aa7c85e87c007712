/*
 * Turns genre-listing JSON into GenreItem objects, telling the three item kinds apart by which
 * nested object is present. fromJSON walks an array and hands each object to genreItemFromJSON
 * together with the category name. That name also serves as the title for season items and for
 * programmes that have no title.
 */
package sk.quavebex.tinetmobile.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreItemFactory {

    /**
     * type_series is checked before type_season, so an object carrying both becomes a series. On a
     * missing key or an unparsable date, the stack trace is printed and the partly filled item is
     * still returned with its type already set. No exception leaves this method.
     */
    public static GenreItem genreItemFromJSON(JSONObject json, String category) {
        GenreItem item = new GenreItem();

        try {
            JSONObject seriesJson = json.optJSONObject("type_series"); //series type
            if (seriesJson != null) {
                item.type = 0;
                item.title = json.getString("title");
                item.iconURL = json.getString("icon");
                item.score = json.getDouble("score");
                item.seriesId = seriesJson.getInt("id");
                item.seasonCount = seriesJson.getInt("season_count");
                item.programmeCount = seriesJson.getInt("programme_count");
                return item;
            }

            JSONObject seasonJson = json.optJSONObject("type_season"); //season type
            if (seasonJson != null) {
                item.type = 1;
                item.seasonNumber = seasonJson.getInt("season_number");
                item.programmeCount = seasonJson.getInt("programme_count");

                item.iconURL = json.getString("icon");
                item.score = json.getDouble("score");
                item.title = category; //use name from category if it is season type
                return item;
            }

            //item is from programmes
            item.type = 2;
            // The timestamp must have a numeric zone offset such as +0100 after the seconds, or
            // the parse throws and is caught below.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            // Falls back to the category name when the title key is absent.
            item.title = json.optString("title", null);
            if (item.title == null) item.title = category;
            item.channel = json.getString("channel");
            item.channel_id = json.getString("channel_id_content");
            item.description = json.getString("description");
            item.start = simpleDateFormat.parse(json.getString("start"));
            item.stop = simpleDateFormat.parse(json.getString("stop"));
            item.iconURL = json.getString("icon");
            item.score = json.getDouble("score");

        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

        return item;
    }
    public static ArrayList<GenreItem> fromJSON(JSONArray jsonArray, String category) {
        // Keeps the array order. Entries that are not JSON objects are logged and skipped, so the
        // result can be shorter than the input.
        ArrayList<GenreItem> items = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject itemJSON = null;
            try {
                itemJSON = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            GenreItem item = GenreItemFactory.genreItemFromJSON(itemJSON, category);
            if(item != null) items.add(item);
        }

        return items;
    }

}
