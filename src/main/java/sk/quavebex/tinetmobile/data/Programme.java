/*
 * Holds one EPG entry with its times, flags and genres. It formats start and stop for display in
 * the device's default locale and time zone.
 */
package sk.quavebex.tinetmobile.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class Programme {

    public String title;
    public String description;
    public Date start;
    public Date stop;
    public int duration; //stores duration in seconds. Use duration/60 to convert seconds to minutes.
    public int widthDuration; //width of the cell in minutes
    public boolean archived;
    public boolean reminder;
    public String image;
    public ArrayList<String> genres;

    public Programme() {
    }

    public String getStartTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return simpleDateFormat.format(start);
    }

    public String getEndTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return simpleDateFormat.format(stop);
    }

    public String getStartDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return simpleDateFormat.format(start);
    }

    /**
     * Copies genres, in order, into a new JSONArray, and genres must not be null. An empty list
     * yields null rather than an empty array, so callers must handle null.
     */
    public JSONArray getGenresJson() {

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < genres.size(); i++) {
            jsonArray.put(genres.get(i));
        }

        if(jsonArray.length() == 0) {
            jsonArray = null;
        }

        return jsonArray;
    }

}
