package sk.quavebex.tinetmobile.data;

import android.content.ContentValues;

import org.json.JSONArray;

public class Reminder {
    public long id;
    public String channelId;
    public String channel;
    public Programme programme;

    /**
     * Generate content values for insertion or update of reminder into SQLite
     * @return contentValues
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // Fill content values
        contentValues.put("channel_id", channelId);
        contentValues.put("channel", channel);
        contentValues.put("epg_title", programme.title);
        contentValues.put("epg_description", programme.description);
        contentValues.put("epg_duration", programme.duration);
        contentValues.put("epg_start", programme.start.getTime());
        // no genres (null) are stored as an empty list, which BootCompleteReceiver reads back
        JSONArray genres = programme.getGenresJson();
        contentValues.put("epg_genres", genres != null ? genres.toString() : "[]");
        contentValues.put("epg_image", programme.image);

        return contentValues;
    }
}
