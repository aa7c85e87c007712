/*
 * Holds the reminder table's name, its column names and its create statement, plus the static
 * create and upgrade steps that ReminderDatabaseHelper calls. Other code can use the column
 * constants to build queries that match this schema.
 */
package sk.quavebex.tinetmobile.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ReminderTable {

    public static final String TABLE_REMINDER = "reminder";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_CHANNEL_ID = "channel_id";
    public static final String COLUMN_EPG_TITLE = "epg_title";
    public static final String COLUMN_EPG_DESCRIPTION = "epg_description";
    public static final String COLUMN_EPG_DURATION = "epg_duration";
    public static final String COLUMN_EPG_START = "epg_start";
    public static final String COLUMN_EPG_GENRES = "epg_genres";
    public static final String COLUMN_EPG_IMAGE = "epg_image";

    /**
     * Only the description and genres columns accept null; every other column is required.
     * Duration and start are stored as integers, and SQLite assigns _id on insert.
     */
    private static final String DATABASE_CREATE = ""
            + "create table "
            + TABLE_REMINDER
            + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CHANNEL_ID + " text not null, "
            + COLUMN_CHANNEL + " text not null,"
            + COLUMN_EPG_TITLE + " text not null,"
            + COLUMN_EPG_DESCRIPTION + " text,"
            + COLUMN_EPG_DURATION + " integer not null,"
            + COLUMN_EPG_START + " integer not null,"
            + COLUMN_EPG_GENRES + " text,"
            + COLUMN_EPG_IMAGE + " text not null"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(ReminderTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // No migration is done: the table is dropped and rebuilt empty, so all saved reminders are
        // lost on any version change.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_REMINDER);
        onCreate(database);
    }


}
