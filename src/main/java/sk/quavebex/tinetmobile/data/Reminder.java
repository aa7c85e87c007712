package sk.quavebex.tinetmobile.data;

import android.content.ContentValues;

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
        contentValues.put("epg_genres", programme.getGenresJson().toString());
        contentValues.put("epg_image", programme.image);

        return contentValues;
    }
}
