/*
 * Turns a JSON array of {id, name} objects into Genre objects in array order. A missing key or an
 * entry that is not an object throws JSONException, which discards the whole list.
 */
package sk.quavebex.tinetmobile.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreFactory {

    public static ArrayList<Genre> fromJSON(JSONArray jsonArray) throws JSONException {
        ArrayList<Genre> genres = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject genreJson = jsonArray.getJSONObject(i);
            Genre genre = new Genre();
            genre.id = genreJson.getInt("id");
            genre.name = genreJson.getString("name");
            genres.add(genre);
        }
        return genres;
    }
}
