/*
 * A dialog for choosing a custom period as day offsets from today. Each end of the period has a
 * count spinner and a unit spinner, and paired CustomOnItemSelectedListeners update the date
 * labels as the user picks values. Save converts both ends with getCustomSearchDays. If from is
 * later than to, it shows a toast. Otherwise it appends a UserOption to the host activity's list
 * adapter and refreshes the list at the new entry. The host must be a SimpleCalendarActivity,
 * because of the cast in the save handler.
 */
package com.app.google.chrischan.simplecalendarsummary;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class CustomRangeFabDialog extends DialogFragment{

    private TextView fromDateText;
    private TextView toDateText;
    private Calendar frmDate;
    private Calendar toDate;
    private Spinner frmDayWkSpinner;
    private Spinner frmNumSpinner;
    private Spinner toDayWkSpinner;
    private Spinner toNumSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.custom_period_layout, container);

        fromDateText = view.findViewById(R.id.fromDate);
        frmDayWkSpinner = view.findViewById(R.id.fromDayWkSpinner);
        frmNumSpinner = view.findViewById(R.id.fromNumberSpinner);
        // Selects the eleventh entry of the number spinner's item list as the starting value.
        frmNumSpinner.setSelection(10);

        toDateText = view.findViewById(R.id.toDate);
        toDayWkSpinner = view.findViewById(R.id.toDayWkSpinner);
        toNumSpinner = view.findViewById(R.id.toNumberSpinner);
        toNumSpinner.setSelection(10);

        // Each spinner's listener holds its partner, so changing either the count or the unit
        // updates the same label.
        frmNumSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener(frmDayWkSpinner,fromDateText, true));
        frmDayWkSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener(frmNumSpinner,fromDateText, false));
        toNumSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener(toDayWkSpinner,toDateText, true));
        toDayWkSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener(toNumSpinner, toDateText, false));

        view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dismiss();
            }

        });

        view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int fromDays = getCustomSearchDays(frmNumSpinner, frmDayWkSpinner);
                int toDays = getCustomSearchDays(toNumSpinner, toDayWkSpinner);
                // For example, a from of 2 Weeks (14) with a to of 10 Days is rejected, while
                // equal values are allowed.
                if( fromDays > toDays)
                    Toast.makeText(getActivity(), "'To' date must be equal or later than 'From' date", Toast.LENGTH_LONG).show();
                else {
                    UserOption userOpt = new UserOption();
                    userOpt.setFromDays(fromDays);
                    userOpt.setToDays(toDays);
                    userOpt.setDelete(true);

                    UserOptionsListAdapter userOptionsListAdapter = ((SimpleCalendarActivity)getActivity()).getUserOptionsListAdapter();
                    userOptionsListAdapter.getUserOptionsList().add(userOpt);

                    // size()-1 is the index of the option just added.
                    userOptionsListAdapter.refreshScreen(userOptionsListAdapter.getUserOptionsList().size()-1);
                }

                // The dialog is dismissed on both branches, so after the warning it closes too.
                dismiss();
            }

        });

        return view;

    }

    /**
     * Reads the current selections of both spinners directly and applies the same conversion as
     * the listener: "Today" is 0, and a Weeks unit multiplies the count by 7.
     */
    public int getCustomSearchDays(Spinner numSpinner, Spinner wkSpinner) {

        int adjustDay;
        if(numSpinner.getSelectedItem().toString().equalsIgnoreCase("Today")) {
            adjustDay = 0;
        }
        else {
            adjustDay = Integer.parseInt(numSpinner.getSelectedItem().toString());

            if (wkSpinner.getSelectedItem().toString().equalsIgnoreCase("Weeks"))
                adjustDay = adjustDay * 7;
        }
        return adjustDay;
    }
}
