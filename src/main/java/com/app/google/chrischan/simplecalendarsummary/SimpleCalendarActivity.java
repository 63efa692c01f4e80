/*
 * Loads a list of saved day ranges from user_options.xml in the app's external files directory, or
 * from five built-in rows when that file is absent. It parses them with an XmlPullParser into
 * UserOption objects and hands those to a UserOptionsListAdapter for the list view. The summary
 * button turns the selected row's day offsets into a millisecond window around today and passes it
 * to CalendarFragmentActivity as the "from" and "to" extras. onStop writes the adapter's current
 * list back to the same file with the same XML templates, so parseXML and getArrayListToXmlString
 * must agree on tag names and on the Y/N delete flag. It also asks for calendar read permission on
 * start.
 */
package com.app.google.chrischan.simplecalendarsummary;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SimpleCalendarActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * The three templates are shared by the default data in onCreate and by the writer in onStop.
     * eachRow takes two integers (day offsets from today) and then a Y/N string; for example (0,
     * 14, "N") gives one user_option element with from_days 0, to_days 14 and delete N.
     */
    public static final String startXml = "<?xml version='1.0'?>" + "<user_options>";
    public static final String endXml = "</user_options>";
    public static final String eachRow = "<user_option>" +
                                         "<from_days>%d</from_days>" +
                                         "<to_days>%d</to_days>" +
                                         "<delete>%s</delete>" +
                                         "</user_option>";
    /**
     * Ties the permission requests made in onCreate to the matching branch in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    Button summaryBtn;
    AlertDialog aboutDialog;
    AlertDialog.Builder aboutDialogBuilder;
    /**
     * Start and end of the last window computed by the summary button, in epoch milliseconds.
     */
    private long fromTime;
    private long toTime;
    /**
     * Created once in onCreate and read again in onStop, so its list is the copy that gets saved.
     */
    private UserOptionsListAdapter userOptionsListAdapter;

    public UserOptionsListAdapter getUserOptionsListAdapter() {
        return userOptionsListAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_layout);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager mgr = getFragmentManager(); // to work with fragments
                // Any dialog still registered under this tag is removed first, so a new one never
                // stacks on top of another with the same tag.
                Fragment mainDialogInstance = mgr.findFragmentByTag("fragment_add_range");
                if (mainDialogInstance != null) {
                    mgr.beginTransaction().remove(mainDialogInstance).commit();
                }
                CustomRangeFabDialog dfAddRange = new CustomRangeFabDialog();
                dfAddRange.show(mgr, "fragment_add_range");
            }
        });

        // read the preference option from the file ...
        InputStream fis;
        try {
            // A missing file lands in the catch below and switches to the built-in rows.
            File file = new File(getExternalFilesDir(null), "user_options.xml");
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // no saved options yet, start with the default ranges
            String sampleXMLString = startXml;
            // Default rows are today only, 0 to +14, -9 to +14, 0 to +12 and +10 to +15. Only the
            // first two carry the flag N, so the adapter shows their delete icon disabled.
            sampleXMLString += String.format(
                    eachRow, 0, 0, "N"
            );
            sampleXMLString += String.format(
                    eachRow, 0, 14, "N"
            );
            sampleXMLString += String.format(
                    eachRow, -9, 14, "Y"
            );
            sampleXMLString += String.format(
                    eachRow, 0, 12, "Y"
            );
            sampleXMLString += String.format(
                    eachRow, 10, 15, "Y"
            );
            sampleXMLString += endXml;
            fis = new ByteArrayInputStream(sampleXMLString.getBytes());
        }
        // Filled by parseXML, and remains null if either exception below is caught.
        ArrayList<UserOption> userDbOptions = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // Namespace processing is off, so getName returns the plain tag names that parseXML
            // compares against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(fis, null);
            userDbOptions = parseXML(parser);
        } catch (XmlPullParserException e) {
            Log.e("Text****", "Unable to parse inputstream");
        } catch (IOException e) {
            Log.e("Text****", "Parse inputstream exception");
        } finally {
            // Closes the stream whether or not parsing succeeded, covering both the file and the
            // in-memory source.
            try {
                fis.close();
            } catch (IOException e) {
                Log.e("Text****", "fis.close exception");
            }
        }
        //listview
        ListView listView = findViewById(R.id.userOptionsListView);
        userOptionsListAdapter = new UserOptionsListAdapter(this, userDbOptions);
        listView.setAdapter(userOptionsListAdapter);
        summaryBtn = findViewById(R.id.getSummaryBtn);
        summaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the row whose radio button is checked; the adapter starts with position 0
                // selected.
                UserOption selectedItem = userOptionsListAdapter.getItemObject();
                //calc the to and from milliseconds start from now ...
                Calendar cal = new GregorianCalendar();
                // For the row -9 to 14, the start is today minus nine days at 00:00:00.001 local
                // time. The end below is today plus fourteen days at 23:59:59 and 59 ms, so both
                // edge days are covered.
                cal.add(Calendar.DATE, selectedItem.getFromDays());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 1);
                fromTime = cal.getTimeInMillis();
                // A fresh calendar is needed because the first one was already shifted and
                // truncated.
                cal = new GregorianCalendar();
                cal.add(Calendar.DATE, selectedItem.getToDays());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 59);
                toTime = cal.getTimeInMillis();

                // Both bounds travel as long extras under the keys "from" and "to".
                Intent nextScreen = new Intent(SimpleCalendarActivity.this, CalendarFragmentActivity.class);
                nextScreen.putExtra("from", fromTime);
                nextScreen.putExtra("to", toTime);
                startActivity(nextScreen);
            }
        });
        // Make sure we have permission to load
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CALENDAR
        ) != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, an explanation dialog comes first and the request is
            // sent only when they press OK. Otherwise the system prompt is requested directly.
            // Either way the answer arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_CALENDAR
            )) {
                new AlertDialog.Builder(SimpleCalendarActivity.this)
                        .setMessage("This app needs to read your calendar to get event details")
                        .setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which
                                    ) {
                                        // The Activity's own requestPermissions exists only from
                                        // API 23, hence the version check; below that the button
                                        // does nothing.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(
                                                    new String[]{
                                                            Manifest.permission.READ_CALENDAR
                                                    }, PERMISSION_REQUEST_CODE
                                            );
                                        }
                                    }
                                }
                        )
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_CALENDAR},
                        PERMISSION_REQUEST_CODE
                );
            }
        }
    }

    /**
     * Walks the pull events once. START_DOCUMENT creates the result list, each user_option start
     * tag begins a new UserOption, its child tags set its fields, and the user_option end tag
     * appends it. Child tags seen before any user_option are ignored because currentOption is
     * still null. nextText reads the element's text and leaves the parser on that element's end
     * tag, which the following next() moves past. A non-numeric day value makes Integer.parseInt
     * throw NumberFormatException, which is not caught here.
     */
    private ArrayList<UserOption> parseXML(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        ArrayList<UserOption> userDbOptions = null;
        int eventType = parser.getEventType();
        UserOption currentOption = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    userDbOptions = new ArrayList();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("user_option")) {
                        currentOption = new UserOption();
                    } else {
                        if (currentOption != null) {
                            if (name.equals("from_days")) {
                                currentOption.setFromDays(Integer.parseInt(parser.nextText()));
                            } else {
                                if (name.equals("to_days")) {
                                    currentOption.setToDays(Integer.parseInt(parser.nextText()));
                                } else {
                                    if (name.equals("delete")) {
                                        // Only the exact text N means not deletable; Y or any
                                        // other value sets the flag to true.
                                        currentOption.setDelete(
                                                !parser.nextText().equals("N")
                                        );
                                    }
                                }
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("user_option") && currentOption != null) {
                        userDbOptions.add(currentOption);
                    }
                    break;
            }
            eventType = parser.next();
        }
        return userDbOptions;
    }

    /**
     * Builds only the user_option rows, in list order, writing true as Y and false as N; the
     * caller wraps the result in startXml and endXml. An empty list gives an empty string.
     */
    public String getArrayListToXmlString(ArrayList<UserOption> userOptions) {
        String tempStr = "";
        for (UserOption option : userOptions) {
            int fromDays = option.getFromDays();
            int toDays = option.getToDays();
            String deleteFlag = option.isDelete() ? "Y" : "N";
            tempStr += String.format(
                    SimpleCalendarActivity.eachRow,
                    fromDays,
                    toDays,
                    deleteFlag
            );
        }
        return tempStr;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Save the options back to the file ...
        String xmlContentStr = getArrayListToXmlString(userOptionsListAdapter.getUserOptionsList());
        try {
            File file = new File(getExternalFilesDir(null), "user_options.xml");
            if (!file.exists()) {
                file.createNewFile();
            }
            // Append is false, so each save replaces the whole file instead of adding to it.
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
            xmlContentStr = SimpleCalendarActivity.startXml + xmlContentStr + SimpleCalendarActivity.endXml;
            bw.write(xmlContentStr);
            bw.close();
        } catch (IOException e) {
            Log.e("Text****", "Unable to write to the user_options.xml file.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calendar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            // A new builder and dialog are made on each tap; the field keeps the latest dialog so
            // the OK listener can dismiss it.
            aboutDialogBuilder = new AlertDialog.Builder(this);
            aboutDialogBuilder.setTitle("About ...")
                    .setMessage("This app is for summarizing your phone’s google calendar within the range you picked and present in a web format. Also able to print to the printer you configured. For printer setup, check Setting -> Share & Connect. Special thanks to flaticon.com (SimpleIcon), lunapic.com and resizeimage.net for their graphic assistances.\n\nEnjoy ... contact@mail.example")
                    .setPositiveButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    aboutDialog.dismiss();
                                }
                            }
                    );
            aboutDialog = aboutDialogBuilder.create();
            // The back key and outside touches do not close it, so OK is the only way out.
            aboutDialog.setCancelable(false);
            aboutDialog.setCanceledOnTouchOutside(false);
            aboutDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        RelativeLayout layout = findViewById(R.id.rootLayout);
        switch (requestCode) {
            // Only the first result is checked, because a single permission was requested. A grant
            // enables the summary button; a denial, or a cancelled request with an empty array,
            // shows a Snackbar anchored to the root layout.
            case PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    summaryBtn.setEnabled(true);
                } else {
                    Snackbar snackbar = Snackbar.make(layout, "Permission Denied, calendar summary action aborted.", Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                return;
        }
    }
}
