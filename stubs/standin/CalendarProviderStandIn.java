package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.Time;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. It keeps calendars and events in an in-memory SQLite database. Calendars and events go
 * in through insert on their CONTENT_URI; query answers Calendars.CONTENT_URI and
 * Instances.CONTENT_URI/begin/end, the latter with the events that overlap that window, one
 * instance each. The launcher and the tests register it with Robolectric.setupContentProvider.
 */
public class CalendarProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, account_name TEXT,"
                + " account_type TEXT, calendar_displayName TEXT, ownerAccount TEXT, visible INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                + " startDay INTEGER, startMinute INTEGER)");
        db.execSQL("CREATE VIEW instances AS SELECT _id AS event_id, calendar_id, title, description,"
                + " eventLocation, dtstart AS begin, dtend AS end, startDay, startMinute FROM events");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("events")) {
            // Instances are sorted by the local Julian day and minute of their start.
            long start = values.getAsLong("dtstart");
            long gmtOffset = TimeZone.getDefault().getOffset(start) / 1000;
            values.put("startDay", Time.getJulianDay(start, gmtOffset));
            values.put("startMinute", (start / 1000 + gmtOffset) / 60 % (24 * 60));
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (!path.get(0).equals("instances")) {
            return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }
        // instances/when/<begin>/<end>
        String window = "begin <= ? AND end >= ?";
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        args = Arrays.copyOf(args, args.length + 2);
        args[args.length - 2] = path.get(3);
        args[args.length - 1] = path.get(2);
        selection = selection == null ? window : "(" + selection + ") AND " + window;
        return db.query("instances", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
