/*
 * Checks the HTML summary page of CalendarFragmentActivity against calendar data served by an
 * in-memory provider registered under com.android.calendar. Each test inserts calendars and events
 * through the ContentResolver, starts the activity with "from" and "to" extras, runs the looper,
 * and reads the page last handed to the WebView. The window runs from today's local midnight to
 * the last millisecond of the day after tomorrow. The tests cover which events are listed, their
 * order, HTML escaping, the empty-period message, the main screen's intent, event links,
 * restarting the activity and the print menu.
 */
package com.app.google.chrischan.simplecalendarsummary;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintManager;
import android.provider.CalendarContract;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import standin.CalendarProviderStandIn;
import standin.PrintManagerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintManagerStandIn.class)
public class SummaryTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Local midnight today.
     */
    private final long from = dayStart(0);
    /**
     * One millisecond before midnight three days ahead, which is the last millisecond of day +2,
     * so the window covers three whole days.
     */
    private final long to = dayStart(3) - 1;
    private ActivityController<CalendarFragmentActivity> controller;
    private CalendarFragmentActivity activity;

    @Before
    public void registerCalendarProvider() {
        // Registered before each test so that both the inserts below and the activity's own
        // queries reach this provider.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
    }

    private static long dayStart(int days) {
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, days);
        // Resetting the hour, minute and second, plus the millisecond on the next line, gives
        // local midnight of the shifted day.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private long addCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, name);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, name);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        // The provider returns the new row's URI; parseId takes the id from its last segment.
        return ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    private long addEvent(long calendarId, String title, String description, long start) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, "Room <1>");
        values.put(CalendarContract.Events.DTSTART, start);
        // Every event lasts one hour, and every location contains angle brackets so that escaping
        // can be checked.
        values.put(CalendarContract.Events.DTEND, start + 3600000);
        return ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, values));
    }

    private String summary(Intent intent) {
        controller = Robolectric.buildActivity(CalendarFragmentActivity.class, intent).setup();
        activity = controller.get();
        // Idling lets posted work finish before the WebView's content is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The page goes to the WebView as text: as a data URL, the first '#' of its style would end it.
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }

    private String summary() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarFragmentActivity.class);
        return summary(intent.putExtra("from", from).putExtra("to", to));
    }

    private WebView webView() {
        return activity.findViewById(R.id.fragmentWeb);
    }

    private static int rows(String html) {
        // Each listed event starts a row with a link cell, so splitting on that marker gives one
        // piece more than there are rows; three rows split into four pieces.
        return html.split("<tr><td><a ").length - 1;
    }

    @Test
    public void summaryListsTheEventsOfAtCalendarsInTheWindowByStartEscaped() {
        long mine = addCalendar("me@example.com");
        long work = addCalendar("work@example.com");
        long holidays = addCalendar("Holidays");
        // Inside the window: Later at day +2, 09:00 and Tea at 10:00 today; Review starts two
        // hours before the end of the window.
        addEvent(mine, "Later", "plain", from + 2 * 86400000L + 9 * 3600000);
        addEvent(mine, "Tea & <cake>", "Bring (Sticker_12)cups(PocketImage_3.jpg) please", from + 36000000);
        addEvent(work, "Review", null, to - 7200000);
        // Too late starts after the window, and Too early ends an hour before it opens, so neither
        // overlaps.
        addEvent(mine, "Too late", "", to + 3600000);
        addEvent(mine, "Too early", "", from - 7200000);
        // This event falls inside the window but belongs to the Holidays calendar, and the
        // assertions below expect it to be left out.
        addEvent(holidays, "Holiday", "", from + 36000000);

        String html = summary();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-d", Locale.getDefault());
        assertTrue(html.contains("<caption>Calendar Summary for period " + format.format(from) + " to "
                + format.format(to) + "</caption>"));
        assertEquals(3, rows(html));
        // The title and location are HTML-escaped, and the (Sticker_…) and (PocketImage_…) markers
        // are removed from the description.
        assertTrue(html.contains("<td>Tea &amp; &lt;cake&gt;</td><td>Bring cups please</td><td>Room &lt;1&gt;</td>"));
        // Rows come in start order, whatever order the events were inserted in.
        assertTrue(html.indexOf("Tea &amp;") < html.indexOf("Later"));
        // A null description gives an empty cell.
        assertTrue(html.contains("<td>Review</td><td></td>"));
        assertFalse(html.contains("Too ") || html.contains("Holiday") || html.contains("No event found"));
    }

    @Test
    public void aPeriodWithoutEventsSaysSo() {
        // The only event starts a week after the window ends, so the page shows the no-event
        // message instead of rows.
        addEvent(addCalendar("me@example.com"), "Next week", "", to + 7 * 86400000L);
        String html = summary();
        assertEquals(0, rows(html));
        assertTrue(html.contains("<td>No event found in this period</td>"));
    }

    @Test
    public void getSummaryOnTheMainScreenShowsTheEventsOfTheCheckedRange() {
        long mine = addCalendar("me@example.com");
        addEvent(mine, "In two weeks", "", dayStart(14) + 3600000);
        addEvent(mine, "In three weeks", "", dayStart(21) + 3600000);
        SimpleCalendarActivity main = Robolectric.buildActivity(SimpleCalendarActivity.class).setup().get();
        // Checks row 1, the range 0..14: the event on day 14 is still inside because "to" ends
        // that day, but the one on day 21 is not.
        main.getUserOptionsListAdapter().refreshScreen(1);
        main.summaryBtn.performClick();
        String html = summary(shadowOf(main).getNextStartedActivity());
        assertEquals(1, rows(html));
        assertTrue(html.contains("In two weeks"));
    }

    @Test
    public void tappingAnEventLinkOpensThatEventOtherLinksStayAndComingBackShowsOneSummary() {
        long id = addEvent(addCalendar("me@example.com"), "Dentist", "", from + 36000000);
        String html = summary();
        // Each row links to calendar-app: followed by the event id.
        assertTrue(html.contains("<a href='calendar-app:" + id + "'>"));
        WebView web = webView();
        // The client handles calendar-app links itself, returning true and starting ACTION_VIEW on
        // that event's content URI.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "calendar-app:" + id));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.android.calendar/events/" + id), view.getData());
        // Other URLs return false, so the WebView loads them itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/"));
        // After a full stop and restart, the activity still holds a single fragment rather than
        // adding a second summary.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void printMenuSendsOneJobNamedAfterTheApp() {
        summary();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_print));
        PrintManager printManager = (PrintManager) activity.getBaseContext().getSystemService(Context.PRINT_SERVICE);
        // The PrintManager shadow configured on this class records each job name instead of
        // printing.
        List<String> jobNames = ((PrintManagerStandIn) Shadow.extract(printManager)).getJobNames();
        assertEquals(1, jobNames.size());
        assertEquals(activity.getString(R.string.app_name) + " Document", jobNames.get(0));
    }
}
