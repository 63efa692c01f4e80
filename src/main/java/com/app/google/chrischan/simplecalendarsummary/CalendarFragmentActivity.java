/*
 * Builds the HTML rows of a calendar summary and shows them in a CalendarFragment. On every
 * onResume it reads the "from" and "to" millisecond bounds from the launching intent. It then
 * gathers calendar ids into calendarIds, queries the event instances of each of those calendars
 * within the range, and appends one table row per instance to eventText. The finished text goes to
 * a new CalendarFragment that replaces the activity's content. getCalendars must run before
 * getCalendarSummary, because the summary only loops over the ids already collected.
 */
package com.app.google.chrischan.simplecalendarsummary;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class CalendarFragmentActivity extends AppCompatActivity {

    private String eventText = "";
    /**
     * A set, so running getCalendars again on a later resume does not add an id twice.
     */
    private HashSet<Long> calendarIds = new HashSet<>();

    private long longFrom;
    private long longTo;

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // A missing extra defaults to 0, the epoch.
        longFrom = intent.getLongExtra("from",0);
        longTo = intent.getLongExtra("to",0);

        getCalendars();
        getCalendarSummary(longFrom, longTo);

        // A new fragment is made on each resume, and replace swaps out the one shown before.
        CalendarFragment calendarFragment = new CalendarFragment();
        calendarFragment.init(eventText);
        calendarFragment.setCalContext(getBaseContext());

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, calendarFragment)
                .commit();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Its main effect is filling calendarIds. The returned text starts with "Count=" and the row
     * count, then one line per matched calendar listing its columns.
     */
    private String getCalendars(){

        String calendars = "";
        Uri visibleCalUri = CalendarContract.Calendars.CONTENT_URI;
        ContentResolver contentResolver = getContentResolver();
        try {
            // With no selection, every calendar row is returned. The indices 0 to 6 used below
            // follow the order of this projection.
            Cursor cursor = contentResolver.query(visibleCalUri, new String[]{
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.NAME,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.ACCOUNT_TYPE,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.OWNER_ACCOUNT,
                    CalendarContract.Calendars.VISIBLE
            }, null, null, null);

            calendars = "Count=" + cursor.getCount() + "\n";

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    String calName = cursor.getString(1);
                    // Only calendars whose NAME contains "@" are collected, and rows with a null
                    // name are skipped.
                    if (calName != null && calName.contains("@")) {
                        long calId = cursor.getLong(0);
                        calendars = calendars + "Id: " + calId + "/" +
                                "name: " + calName + "/" +
                                "acc name: " + cursor.getString(2) + "/" +
                                "acc type: " + cursor.getString(3) + "/" +
                                "DisplayName: " + cursor.getString(4) + "/" +
                                "ownerName: " + cursor.getString(5) + "/" +
                                "visible: " + cursor.getString(6) + "\n";

                        calendarIds.add(calId);
                    }
                }
            }
            cursor.close();
        } catch (AssertionError ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return calendars;
    }

    private void getCalendarSummary(long from, long to){

        // The header shows the year, the abbreviated month name in the default locale, and the day
        // without padding.
        DateFormat dateFormatHeader = new SimpleDateFormat("yyyy-MMM-d", Locale.getDefault());

        String fromDate = dateFormatHeader.format(from);
        String toDate = dateFormatHeader.format(to);

        // Assigning rather than appending discards rows built on an earlier resume.
        eventText = "<caption>Calendar Summary for period " + fromDate + " to " + toDate + "</caption>";
        int evtCount=0;
        for( Long calId : calendarIds){

            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes the begin and then the end milliseconds as path segments, in
            // that order.
            ContentUris.appendId(builder, from);
            ContentUris.appendId(builder, to);

            // Each query is limited to one calendar, so rows come out grouped by calendar in the
            // set's iteration order. They are sorted by start day and minute only within each
            // group.
            String calCont = "calendar_id=" + calId;

            Cursor cursor = getContentResolver().query(builder.build(), new String[]{
                            CalendarContract.Instances.TITLE,
                            CalendarContract.Instances.BEGIN,
                            CalendarContract.Instances.DESCRIPTION,
                            CalendarContract.Instances.EVENT_LOCATION,
                            CalendarContract.Instances.EVENT_ID,
                            CalendarContract.Instances.END
                    },
                    calCont, null,
                    CalendarContract.Instances.START_DAY + " ASC" + ", " + CalendarContract.Instances.START_MINUTE + " ASC"
            );

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MMM-d EEE h:mma", Locale.getDefault());

            // The total over all calendars decides whether the "No event" row is added at the end.
            evtCount = evtCount + cursor.getCount();
            if (cursor.getCount() > 0) {

                if( cursor.moveToFirst())
                    do {
                        String title = cursor.getString(0);
                        long start = cursor.getLong(1);
                        String strStart = simpleDateFormat.format(new Date(start));
                        String description = cursor.getString(2);
                        String location = cursor.getString(3);
                        String eventId = cursor.getString(4);

                        Log.d("Text***", "event : " + title + ":" + strStart);

                        // Strip attachment markers such as "(Sticker_...)" and "(PocketImage_...)"
                        if (description != null && (description.contains("Sticker") || description.contains("PocketImage"))) {
                            StringBuffer sb = new StringBuffer(description);
                            if (description.contains("Sticker")) {
                                int indStart = sb.indexOf("(Sticker_");
                                int indEnd = sb.indexOf(")", indStart) + 1;
                                if (indStart >= 0 && indEnd > indStart)
                                    sb = sb.replace(indStart, indEnd, "");
                            }
                            if (description.contains("PocketImage")) {
                                // Indices are taken from sb after any sticker removal, so they
                                // stay valid for the replace.
                                int indStart = sb.indexOf("(PocketImage_");
                                int indEnd = sb.indexOf(")", indStart) + 1;
                                if (indStart >= 0 && indEnd > indStart)
                                    sb = sb.replace(indStart, indEnd, "");
                            }
                            description = sb.toString();
                        }

                            // Title, description, location and id pass through htmlText, so markup
                            // in event text cannot break the table. strStart comes from the date
                            // formatter and is inserted as is.
                            eventText = eventText + "<tr><td><a href='calendar-app:" + htmlText(eventId) + "'>" + strStart + "</a></td><td>" +
                                    htmlText(title) + "</td><td>" + htmlText(description) + "</td><td>" + htmlText(location) + "</td></tr>";

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        Log.d("Text***", "event count : " + evtCount);

        // The placeholder message sits in the Description column.
        if( evtCount ==0)
            eventText = eventText + "<tr><td></td><td></td>" + "<td>No event found in this period</td><td></td></tr>";
    }

    private static String htmlText(String text) {
        // A null becomes an empty cell, and other text is escaped with TextUtils.htmlEncode.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
