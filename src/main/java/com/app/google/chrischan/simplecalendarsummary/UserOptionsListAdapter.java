/*
 * Adapts the activity's list of UserOption rows to a single-choice list in which each row shows a
 * radio button, a label for its day range and a delete icon. It tracks the checked row as an index
 * into the same list object it was given, so deletions here change what the activity later saves.
 * Every click that changes the selection or the list calls notifyDataSetChanged to redraw the
 * rows. Labels are rebuilt on every getView from today's date.
 */
package com.app.google.chrischan.simplecalendarsummary;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class UserOptionsListAdapter extends ArrayAdapter<UserOption> {
    /**
     * The label takes the from-offset text, the to-offset text and then the two short dates, e.g.
     * "Today to +2 weeks (date~date)".
     */
    public static final String itemText = "%s to %s (%s~%s)";
    /**
     * Index of the checked row; it starts at 0, so the first row is selected by default.
     */
    private int selectedPosition = 0;
    private String labelText = "";
    /**
     * The same list object passed to the super constructor, so removing from it also removes from
     * the adapter's data.
     */
    private ArrayList<UserOption> userOptionsList;
    private Context context;

    public UserOptionsListAdapter(Context context, ArrayList<UserOption> options) {
        super(context, 0, options);
        this.context = context;
        userOptionsList = options;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused,
        // otherwise inflate the view
        ViewHolder holder;
        // Child views are looked up once per inflated row and then reused through the view tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.item_layout, parent, false);
            holder.radioBtn = convertView
                    .findViewById(R.id.radioButton);
            holder.dayRangeText = convertView
                    .findViewById(R.id.calendarRange);
            holder.deleteImage = convertView.findViewById(R.id.imgDelete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Get the data item for this position
        UserOption option = getItem(position);
        // assign to the label
        if (option != null) {
            int fromDays = option.getFromDays();
            int toDays = option.getToDays();
            String fromDaysWeeks = daysToWeeks(fromDays);
            String toDaysWeeks = daysToWeeks(toDays);
            String fromDate = shortDateFromToday(fromDays);
            String toDate = shortDateFromToday(toDays);
            // A zero offset reads as Today instead of a week or day count, and 0 to 0 shows a
            // single date. For example, -9 to 14 gives "-9 days to +2 weeks" followed by the two
            // dates.
            if (fromDays == 0) {
                if (toDays == 0) {
                    //this is "today"
                    labelText = "Today" +
                            " (" +
                            fromDate +
                            ")";
                } else {
                    labelText = String.format(
                            UserOptionsListAdapter.itemText,
                            "Today",
                            toDaysWeeks,
                            fromDate,
                            toDate
                    );
                }
            } else {
                if (toDays == 0) {
                    //this is "today"
                    labelText = String.format(
                            UserOptionsListAdapter.itemText,
                            fromDaysWeeks,
                            "Today",
                            fromDate,
                            toDate
                    );
                } else {
                    labelText = String.format(
                            UserOptionsListAdapter.itemText,
                            fromDaysWeeks,
                            toDaysWeeks,
                            fromDate,
                            toDate
                    );
                }
            }
            // The checked state is set again on each bind because recycled rows keep the previous
            // row's state.
            holder.radioBtn.setChecked(
                    (position == selectedPosition)
            );
            holder.dayRangeText.setText(labelText);
            // Rows flagged deletable get an enabled icon on a transparent background; the others
            // get a disabled icon on green.
            if (option.isDelete()) {
                holder.deleteImage.setEnabled(true);
                holder.deleteImage.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.deleteImage.setEnabled(false);
                holder.deleteImage.setBackgroundColor(Color.GREEN);
            }

            // The position is stored as the tag so itemCheckChanged can read back which row was
            // tapped.
            holder.radioBtn.setTag(position);
            holder.dayRangeText.setTag(position);
            holder.radioBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemCheckChanged(v);
                        }
                    }
            );
            holder.dayRangeText.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemCheckChanged(v);
                        }
                    }
            );
            //add confirm dialog here
            holder.deleteImage.setOnClickListener(
                    new ImageView.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // pop up a confirm dialog ...
                            AlertDialog.Builder popupBuilder = new AlertDialog.Builder(context);
                            popupBuilder.setTitle("Confirm");
                            popupBuilder.setMessage("Want to delete this entry?");
                            popupBuilder.setPositiveButton(
                                    "YES",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which
                                        ) {
                                            // position is the value captured when the row was
                                            // bound. The selection moves down when a row at or
                                            // above it is removed. Selected 2 with row 1 deleted
                                            // gives 1, deleting the selected row 2 also gives 1,
                                            // and a selection of 0 stays 0.
                                            userOptionsList.remove(position);
                                            if (position <= selectedPosition && selectedPosition > 0) {
                                                selectedPosition--;
                                            }
                                            UserOptionsListAdapter.this.notifyDataSetChanged();
                                            dialog.dismiss();
                                        }
                                    }
                            );
                            popupBuilder.setNegativeButton(
                                    "NO",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which
                                        ) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                            popupBuilder.create().show();
                        }
                    }
            );
        }
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Today's date shifted by the given days and formatted in the default locale's short date
     * style; negative values go back in time.
     */
    private String shortDateFromToday(int days) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, days);
        return dateFormat.format(cal.getTimeInMillis());
    }

    /**
     * Multiples of seven become weeks and other values stay in days, with a plus sign only for
     * positive values. So 14 gives +2 weeks, 12 gives +12 days, -9 gives -9 days and -14 gives -2
     * weeks.
     */
    private String daysToWeeks(int dayDelta) {
        if (dayDelta % 7 == 0) {
            if (dayDelta > 0) {
                return "+" + dayDelta / 7 + " weeks";
            } else {
                return dayDelta / 7 + " weeks";
            }
        } else {
            if (dayDelta > 0) {
                return "+" + dayDelta + " days";
            } else {
                return dayDelta + " days";
            }
        }
    }

    /**
     * Selects the row whose position is in the clicked view's tag and redraws, so only that radio
     * button stays checked.
     */
    private void itemCheckChanged(View v) {
        selectedPosition = (Integer) v.getTag();
        notifyDataSetChanged();
    }

    /**
     * The row the summary button uses.
     */
    public UserOption getItemObject() {
        return getItem(selectedPosition);
    }

    public ArrayList<UserOption> getUserOptionsList() {
        return userOptionsList;
    }

    /**
     * Sets the selection from outside the adapter and redraws the list.
     */
    public void refreshScreen(int currentPosition) {
        this.selectedPosition = currentPosition;
        this.notifyDataSetChanged();
    }

    private class ViewHolder {
        private RadioButton radioBtn;
        private TextView dayRangeText;
        private ImageView deleteImage;

    }
}
