/*
 * Opens the SQLite file for reminders through SQLiteOpenHelper, which calls onCreate the first
 * time the file is made and onUpgrade when DATABASE_VERSION is raised; both hand their work to
 * ReminderTable's static methods.
 */
package sk.quavebex.tinetmobile.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReminderDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "remindertable.db";
    private static final int DATABASE_VERSION = 1;

    public ReminderDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ReminderTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ReminderTable.onUpgrade(db, oldVersion, newVersion);
    }
}
