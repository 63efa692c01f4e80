/*
 * Keeps a date label in step with two spinners: one holds a count or "Today", the other a unit
 * such as "Weeks". Each spinner of the pair gets its own listener that holds the other spinner.
 * isNumSpinner tells which one fired, so the chosen value and the partner's current value can be
 * sorted into number and unit. The count is turned into days, and GetAdjustDay shows today's date
 * moved by that many days.
 */
package com.app.google.chrischan.simplecalendarsummary;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    private TextView myDateText;
    private Spinner mySpinner;
    private boolean isNumSpinner;

    public CustomOnItemSelectedListener(Spinner spinner, TextView tview, boolean isNum){
        mySpinner = spinner;
        myDateText = tview;
        isNumSpinner = isNum;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {

        String unitText = (String) parent.getItemAtPosition(pos);
        String numberText;

        // numberText holds the number, unitText the day/week unit
        if( isNumSpinner){
            numberText = unitText;
            // The unit is read from the partner spinner's current selection, not from the event.
            unitText = mySpinner.getSelectedItem().toString();
        } else
            numberText = mySpinner.getSelectedItem().toString();

        int dayNum=0;
        // "Today" gives 0 whatever the unit, and any other text that isn't a number throws
        // NumberFormatException.
        if( numberText.equalsIgnoreCase("Today"))
            dayNum = 0;
        else {
            dayNum = Integer.parseInt(numberText);

            if( unitText.equalsIgnoreCase("Weeks"))
                dayNum = dayNum * 7;
        }
        myDateText.setText(GetAdjustDay(dayNum));
    }

    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * For example, 3 Weeks gives 21, which is 21 days after now. The time is set to the end of the
     * day, but only the date is formatted, so the time fields do not change the output. A negative
     * value moves back in time.
     */
    public String GetAdjustDay(int adjustDay) {

        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, adjustDay);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 59);

        long rangeEnd = calendar.getTimeInMillis();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-d", Locale.getDefault());

        return dateFormat.format(rangeEnd);

    }

}
