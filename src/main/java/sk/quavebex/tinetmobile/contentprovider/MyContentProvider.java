/*
 * Serves the reminder table of one SQLite helper, created in onCreate, through the
 * content-provider interface. Query passes projection, selection and sort order straight to the
 * table. Insert and delete address rows by their id; getType returns null and update reports zero
 * rows.
 */
package sk.quavebex.tinetmobile.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import sk.quavebex.tinetmobile.database.ReminderDatabaseHelper;
import sk.quavebex.tinetmobile.database.ReminderTable;

/**
 * Reminders in the database: insert gives ".../reminders/<id>", delete takes that URI.
 */
public class MyContentProvider extends ContentProvider {

    private static final String AUTHORITY = "sk.quavebex.tinetmobile.contentprovider";
    private static final String BASE_PATH = "reminders";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    private ReminderDatabaseHelper database;

    @Override
    public boolean onCreate() {
        database = new ReminderDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.getReadableDatabase().query(ReminderTable.TABLE_REMINDER, projection,
                selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.getWritableDatabase().insert(ReminderTable.TABLE_REMINDER, null, values);
        // SQLiteDatabase.insert returns -1 when the row cannot be written, which is reported as a
        // null URI.
        if (id == -1) {
            return null;
        }
        // For example, row id 7 gives .../reminders/7, which delete accepts.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The row is chosen only by the URI's last segment, "7" in that example, and the number of
        // rows deleted is returned.
        return database.getWritableDatabase().delete(ReminderTable.TABLE_REMINDER,
                ReminderTable.COLUMN_ID + " = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
