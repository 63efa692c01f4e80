/*
 * Shows a ready-made HTML table of calendar events in a WebView and lets the user print it. The
 * host calls init with the table rows and setCalContext before the view is built. onCreateView
 * wraps the rows in htmlFront and htmlEnd and loads the page. Links that start with the
 * calendar-app: scheme are caught and turned into an ACTION_VIEW intent on that event's content
 * URI. The print menu item passes the WebView's print adapter to the system PrintManager, so
 * printing needs both the created view and the stored context.
 */
package com.app.google.chrischan.simplecalendarsummary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CalendarFragment extends Fragment {
    private View calView = null;
    private WebView view;
    /**
     * Rows handed over through init; they are concatenated into the page in onCreateView, so init
     * must run before the view is created.
     */
    private String htmlDoc;

    /**
     * Used only to look up the PrintManager when the print item is chosen.
     */
    private Context calContext;

    /**
     * Styles plus a four-column header row, so each row in htmlDoc needs four td cells to line up
     * under Schedule, Title, Description and Location.
     */
    public final String htmlFront = "<!DOCTYPE html><html><head><style>\n" +
            "#schedules {font-family: 'Trebuchet MS', Arial, Helvetica, sans-serif;border-collapse: collapse;width: 100%;}\n" +
            "#schedules td, #schedules th {border: 1px solid #ddd;padding: 3px;}\n" +
            "#schedules tr:nth-child(even){background-color: #f2f2f2;}\n" +
            "#schedules tr:hover {background-color: #ddd;}\n" +
            "#schedules th {padding-top: 6px;padding-bottom: 6px;text-align: left;background-color: #2e6c80;color: white;}\n" +
            "caption {display: table-caption;text-align: left;color: #2e6c80;font-size: 150%;padding: 5px;font-weight: bold;}\n" +
            "</style></head><body>" +
            "<table id='schedules'><tr><th>Schedule</th><th>Title</th><th>Description</th><th>Location</th></tr>";
    public final String htmlEnd = "</table></body></html>";
    /**
     * Matches the href prefix that CalendarFragmentActivity writes into each schedule cell.
     */
    private static final String APP_SCHEME = "calendar-app:";

    public Context getCalContext(){
        return calContext;
    }

    public void setCalContext(Context input){
        calContext = input;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // Set this to true to use onOptionsItemSelected
    }

    public void init(String eventString) {
        htmlDoc = eventString;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        calView = inflater.inflate(R.layout.fragment_calendar, container, false);
        view = calView.findViewById(R.id.fragmentWeb);

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The text after the last colon becomes the event id, so "calendar-app:42" opens
                // the Events content URI with "/42" appended. Returning true stops the WebView
                // from loading the link itself, and false lets any other URL load normally.
                if (url.startsWith(APP_SCHEME)) {
                    String data = url.substring(url.lastIndexOf(':') + 1);
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(CalendarContract.Events.CONTENT_URI + "/" + data));
                    startActivity(intent);
                    return true;
                } else return false;
            }
        });

        // The page is rebuilt from the stored strings each time the view is created.
        String htmlPage = htmlFront + htmlDoc + htmlEnd;
        view.loadDataWithBaseURL(null, htmlPage, "text/html", "UTF-8", null);
        return calView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity, so only the print menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_print, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks .
        if( item.getItemId()==R.id.action_print) {
            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) getCalContext().getSystemService(Context.PRINT_SERVICE);
            String jobName = this.getString(R.string.app_name) + " Document" ;
            // The adapter renders the WebView's current content, so the printout matches the table
            // on screen.
            PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(jobName);
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build()) ;
            return true;
        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
