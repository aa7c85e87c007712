/*
 * Rebuilds the list of upcoming programme reminders from the local SQLite table when the device
 * finishes booting. onReceive acts only on the boot-completed broadcast and passes to
 * loadDatabase. loadDatabase selects rows whose start time lies in the future, sorted earliest
 * first. It turns each row into a Reminder holding a Programme, parses the genres column from a
 * JSON array, and collects everything into a ReminderList configured with the lead time read from
 * the preferences.
 */
package sk.quavebex.tinetmobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import sk.quavebex.tinetmobile.data.Programme;
import sk.quavebex.tinetmobile.data.Reminder;
import sk.quavebex.tinetmobile.data.ReminderList;
import sk.quavebex.tinetmobile.database.ReminderDatabaseHelper;

/**
 * Reloads the upcoming reminders from the database after the device boots.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast, or one with no action, is ignored, so no database work happens for
        // it.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i("BootReceiver", "Notification");

            loadDatabase(context);
        }
    }

    /**
     * Public and returning the list, so it can be called outside the boot path; every row is read
     * into memory before the database is closed.
     */
    public ReminderList loadDatabase(Context context) {

        ReminderDatabaseHelper databaseHelper = new ReminderDatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("reminder");

        String[] projection = new String[] {
                "_id",
                "channel_id",
                "channel",
                "epg_title",
                "epg_description",
                "epg_duration",
                "epg_start",
                "epg_genres",
                "epg_image"
        };

        // The argument is the current time in epoch milliseconds, so only programmes that have not
        // yet started are selected.
        String selection = "epg_start" + "> ?";
        String[] selectionArgs = new String[] {
                String.valueOf(Calendar.getInstance().getTimeInMillis())
        };

        // Ascending start means the earliest upcoming programme is added to the list first.
        String sortOrder = "epg_start" + " ASC";

        Cursor cursor = queryBuilder.query(database, projection, selection,
                selectionArgs, null, null, sortOrder);

        ReminderList reminderList = new ReminderList(context, cursor.getCount());
        // The lead time uses the same preferences file and "remindBefore" key as ReminderReceiver,
        // with 5 minutes when unset.
        SharedPreferences settings = context.getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        reminderList.setMinutesBefore(settings.getInt("remindBefore", 5));

        // With an empty result isAfterLast is already true, so the loop is skipped and an empty
        // list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Reminder reminder = new Reminder();
            reminder.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            reminder.channelId = cursor.getString(cursor.getColumnIndexOrThrow("channel_id"));
            reminder.channel = cursor.getString(cursor.getColumnIndexOrThrow("channel"));

            Programme programme = new Programme();
            programme.title = cursor.getString(cursor.getColumnIndexOrThrow("epg_title"));
            programme.description = cursor.getString(cursor.getColumnIndexOrThrow("epg_description"));
            programme.duration = cursor.getInt(cursor.getColumnIndexOrThrow("epg_duration"));

            long start = cursor.getLong(cursor.getColumnIndexOrThrow("epg_start"));
            // The stored column is epoch milliseconds, wrapped directly into a Date.
            programme.start = new Date(start);

            String genres = cursor.getString(cursor.getColumnIndexOrThrow("epg_genres"));
            try {
                JSONArray jsonArray = new JSONArray(genres);
                ArrayList<String> genresList = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optString returns elements as strings, so the list keeps one entry per array
                    // element in stored order.
                    String genre = jsonArray.optString(i);
                    genresList.add(genre);
                }
                programme.genres = genresList;
            } catch (JSONException e) {
                // A malformed genres value only leaves genres unset; the reminder is still added
                // below.
                e.printStackTrace();
            }

            programme.image = cursor.getString(cursor.getColumnIndexOrThrow("epg_image"));

            reminder.programme = programme;

            reminderList.add(reminder);
            cursor.moveToNext();
        }
        // The cursor is closed before the helper so the database is not closed under an open
        // cursor.
        cursor.close();
        databaseHelper.close();
        return reminderList;
    }
}
