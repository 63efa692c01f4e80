/*
 * Drives the main screen, SimpleCalendarActivity, under Robolectric through its list of day
 * ranges, the delete confirmation, the add-range dialog, saving to user_options.xml, the About
 * menu, the calendar permission flow and the Get Summary intent. Each test calls start() before
 * any row helper, because the helpers read the activity that start() stores. The helpers read the
 * list back through the adapter: row() builds a fresh row view, checkedRow() finds the checked
 * radio button and ranges() prints the stored UserOption list in the same form as DEFAULTS. Click
 * helpers run the main looper afterwards, so posted dialog, fragment and list updates apply before
 * the assertions.
 */
package com.app.google.chrischan.simplecalendarsummary;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The five default ranges in the form ranges() prints: from..to offsets in days from today,
     * then Y when the row may be deleted and N when it may not.
     */
    private static final String DEFAULTS = "0..0 N, 0..14 N, -9..14 Y, 0..12 Y, 10..15 Y";
    private ActivityController<SimpleCalendarActivity> controller;
    private SimpleCalendarActivity activity;

    @Before
    public void grantCalendar() {
        // Runs before every test, so start() finds the permission held and asks for nothing; the
        // refusal tests deny it again after this step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
    }

    private void start() {
        // setup() takes the activity through create, start and resume; a second start() replaces
        // both fields, so later helpers see only the newest activity.
        controller = Robolectric.buildActivity(SimpleCalendarActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a new row view from the adapter on each call, with no view to reuse, instead of
     * reading the ListView's children, so it works before any layout pass; clicks on it reach the
     * listeners that getView attaches.
     */
    private View row(int position) {
        ListView list = activity.findViewById(R.id.userOptionsListView);
        return list.getAdapter().getView(position, null, list);
    }

    private String label(int position) {
        return ((TextView) row(position).findViewById(R.id.calendarRange)).getText().toString();
    }

    /**
     * Returns the index of the checked row, or -1 when none is checked; the loop does not stop
     * early, so if several rows were checked the last one would be returned.
     */
    private int checkedRow() {
        int checked = -1;
        for (int i = 0; i < activity.getUserOptionsListAdapter().getCount(); i++) {
            if (((RadioButton) row(i).findViewById(R.id.radioButton)).isChecked()) {
                checked = i;
            }
        }
        return checked;
    }

    /**
     * Example: a range from -9 to 14 that may be deleted prints as "-9..14 Y"; the separator is
     * added only once the builder is no longer empty.
     */
    private String ranges() {
        StringBuilder text = new StringBuilder();
        for (UserOption option : activity.getUserOptionsListAdapter().getUserOptionsList()) {
            text.append(text.length() == 0 ? "" : ", ").append(option.getFromDays()).append("..")
                    .append(option.getToDays()).append(option.isDelete() ? " Y" : " N");
        }
        return text.toString();
    }

    private static String date(int days, DateFormat format) {
        Calendar cal = new GregorianCalendar();
        // Calendar.add carries the offset across month and year ends, so -9 early in a month still
        // gives a valid date.
        cal.add(Calendar.DATE, days);
        return format.format(cal.getTime());
    }

    private static String shortDate(int days) {
        return date(days, DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()));
    }

    private static AlertDialog latestAlert() {
        // Casts to the support-library AlertDialog, so it holds only while the newest dialog is
        // one of those.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        latestAlert().getButton(button).performClick();
        idle();
    }

    /**
     * Runs the looper first so that a pending show or dismiss of the fragment is committed; it
     * returns null once the dialog has been removed.
     */
    private CustomRangeFabDialog addDialog() {
        idle();
        return (CustomRangeFabDialog) activity.getFragmentManager().findFragmentByTag("fragment_add_range");
    }

    private CustomRangeFabDialog openAddDialog() {
        activity.findViewById(R.id.fab).performClick();
        return addDialog();
    }

    private static void choose(CustomRangeFabDialog dialog, int spinnerId, int position) {
        ((Spinner) dialog.getView().findViewById(spinnerId)).setSelection(position);
        // The selection listener runs only after the looper idles, and that listener updates the
        // date text that shown() reads.
        idle();
    }

    private static String shown(CustomRangeFabDialog dialog, int textId) {
        return ((TextView) dialog.getView().findViewById(textId)).getText().toString();
    }

    @Test
    public void defaultRangesAreListedWithTheFirstCheckedAndTwoKept() {
        start();
        assertEquals(DEFAULTS, ranges());
        // Offsets print as Today, ±N days, or ±N weeks: 14 shows as "+2 weeks", while 10 and 15
        // stay in days.
        assertEquals("Today (" + shortDate(0) + ")", label(0));
        assertEquals("Today to +2 weeks (" + shortDate(0) + "~" + shortDate(14) + ")", label(1));
        assertEquals("-9 days to +2 weeks (" + shortDate(-9) + "~" + shortDate(14) + ")", label(2));
        assertEquals("+10 days to +15 days (" + shortDate(10) + "~" + shortDate(15) + ")", label(4));
        assertEquals(0, checkedRow());
        // Row 1 is one of the kept ranges, so its delete icon is disabled and drawn green.
        View kept = row(1).findViewById(R.id.imgDelete);
        assertFalse(kept.isEnabled());
        assertEquals(Color.GREEN, ((ColorDrawable) kept.getBackground()).getColor());
        assertTrue(row(2).findViewById(R.id.imgDelete).isEnabled());
    }

    @Test
    public void savedRangesInThePastReadAsWeeksDaysAndTodayAndACheckedFirstRowCanGo() throws Exception {
        // The file is written before start(), in the activity's own startXml, eachRow and endXml
        // format, so it is loaded in place of the defaults.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "user_options.xml");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(SimpleCalendarActivity.startXml + String.format(SimpleCalendarActivity.eachRow, -14, 0, "Y")
                    + String.format(SimpleCalendarActivity.eachRow, -3, -1, "N") + SimpleCalendarActivity.endXml);
        }
        start();
        assertEquals("-14..0 Y, -3..-1 N", ranges());
        // Example: -14 reads as "-2 weeks" and 0 reads as "Today".
        assertEquals("-2 weeks to Today (" + shortDate(-14) + "~" + shortDate(0) + ")", label(0));
        assertEquals("-3 days to -1 days (" + shortDate(-3) + "~" + shortDate(-1) + ")", label(1));
        // Deletes the checked first row; the check then stays at index 0, which now holds the
        // former second row.
        row(0).findViewById(R.id.imgDelete).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(0, checkedRow());
    }

    @Test
    public void tappingARadioButtonOrALabelChecksThatRow() {
        start();
        row(3).findViewById(R.id.radioButton).performClick();
        assertEquals(3, checkedRow());
        // Tapping the range label checks the row, just as the radio button does.
        row(1).findViewById(R.id.calendarRange).performClick();
        assertEquals(1, checkedRow());
    }

    @Test
    public void deleteAsksFirstThenNoKeepsAndYesRemovesTheRowLeavingTheCheckedOneChecked() {
        start();
        row(2).findViewById(R.id.imgDelete).performClick();
        assertEquals("Want to delete this entry?",
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        press(Dialog.BUTTON_NEGATIVE);
        // Answering No leaves the list exactly as it was.
        assertEquals(DEFAULTS, ranges());
        // The checked row 0..12 sits at index 3 and moves to index 2 once -9..14 above it is
        // removed, and it stays checked.
        row(3).findViewById(R.id.radioButton).performClick();
        row(2).findViewById(R.id.imgDelete).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("0..0 N, 0..14 N, 0..12 Y, 10..15 Y", ranges());
        assertEquals(2, checkedRow());
        assertFalse(latestAlert().isShowing());
    }

    @Test
    public void rangesAreSavedOnStopAndListedAtTheNextStart() {
        start();
        row(4).findViewById(R.id.imgDelete).performClick();
        press(Dialog.BUTTON_POSITIVE);
        CustomRangeFabDialog dialog = openAddDialog();
        // From-spinner position 8 with the 'to' spinner left untouched is stored as -2..0, as the
        // assertion below shows.
        choose(dialog, R.id.fromNumberSpinner, 8);
        dialog.getView().findViewById(R.id.saveBtn).performClick();
        // The ranges are written on pause/stop, and the next start() reads them back from the
        // file.
        controller.pause().stop();
        start();
        // 10..15 is gone and the new -2..0 Y takes the last place.
        assertEquals("0..0 N, 0..14 N, -9..14 Y, 0..12 Y, -2..0 Y", ranges());
    }

    @Test
    public void addDialogShowsDatesAndSaveAddsACheckedDeletableRange() {
        start();
        CustomRangeFabDialog dialog = openAddDialog();
        assertTrue(addDialog() != null);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-d", Locale.getDefault());
        // From position 7 shows the date three days back; to position 12 with unit position 1,
        // weeks, shows the date 14 days ahead.
        choose(dialog, R.id.fromNumberSpinner, 7);
        assertEquals(date(-3, format), shown(dialog, R.id.fromDate));
        choose(dialog, R.id.toNumberSpinner, 12);
        choose(dialog, R.id.toDayWkSpinner, 1);
        assertEquals(date(14, format), shown(dialog, R.id.toDate));
        dialog.getView().findViewById(R.id.saveBtn).performClick();
        // A saved range is appended at the end, may be deleted, and becomes the checked row, here
        // index 5.
        assertEquals(DEFAULTS + ", -3..14 Y", ranges());
        assertEquals(5, checkedRow());
        assertNull(addDialog());
    }

    @Test
    public void addDialogRefusesFromAfterToAndCancelCloses() {
        start();
        CustomRangeFabDialog dialog = openAddDialog();
        // Position 11 sets a 'from' date later than the default 'to' date, so Save shows a toast
        // and adds nothing.
        choose(dialog, R.id.fromNumberSpinner, 11);
        dialog.getView().findViewById(R.id.saveBtn).performClick();
        assertEquals("'To' date must be equal or later than 'From' date", ShadowToast.getTextOfLatestToast());
        assertEquals(DEFAULTS, ranges());
        dialog = openAddDialog();
        dialog.getView().findViewById(R.id.cancelBtn).performClick();
        assertNull(addDialog());
        assertEquals(DEFAULTS, ranges());
    }

    @Test
    public void aboutMenuOpensTheAboutDialogAndOkClosesIt() {
        start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        AlertDialog about = latestAlert();
        assertTrue(about.isShowing());
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(about.isShowing());
    }

    @Test
    public void calendarPermissionIsAskedOnlyWhenMissing() {
        start();
        // With the permission already granted, start() requests nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
        start();
        // Once denied, the next start() requests READ_CALENDAR as the first permission.
        assertEquals(Manifest.permission.READ_CALENDAR,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void afterARefusalTheExplanationComesFirstAndOkAsksAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
        start();
        // When a rationale is due, the explanation dialog comes first and no request is made until
        // its positive button is pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.READ_CALENDAR,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aGrantEnablesTheSummaryButtonAndARefusalShowsTheSnackbar() {
        start();
        String[] calendar = {Manifest.permission.READ_CALENDAR};
        activity.summaryBtn.setEnabled(false);
        // The result callback is called directly with request code 200: a grant re-enables the
        // summary button.
        activity.onRequestPermissionsResult(200, calendar, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.summaryBtn.isEnabled());
        activity.onRequestPermissionsResult(200, calendar, new int[]{PackageManager.PERMISSION_DENIED});
        // The snackbar for a denial is shown only after the looper idles.
        idle();
        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        assertEquals("Permission Denied, calendar summary action aborted.", snackbar.getText().toString());
    }

    @Test
    public void getSummaryStartsTheSummaryFromTheFirstToTheLastDayOfTheCheckedRange() {
        start();
        row(2).findViewById(R.id.radioButton).performClick();
        activity.summaryBtn.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarFragmentActivity.class.getName(), next.getComponent().getClassName());
        // Row 2 is -9..14: "from" is expected at 00:00:00.001 of day -9 and "to" at 23:59:59.059
        // of day +14, local time.
        Calendar from = new GregorianCalendar();
        from.add(Calendar.DATE, -9);
        from.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DATE), 0, 0, 0);
        from.set(Calendar.MILLISECOND, 1);
        Calendar to = new GregorianCalendar();
        to.add(Calendar.DATE, 14);
        to.set(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DATE), 23, 59, 59);
        to.set(Calendar.MILLISECOND, 59);
        assertEquals(from.getTimeInMillis(), next.getLongExtra("from", 0));
        assertEquals(to.getTimeInMillis(), next.getLongExtra("to", 0));
    }
}
