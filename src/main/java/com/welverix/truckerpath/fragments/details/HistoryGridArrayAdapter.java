/*
 * Backs the history chart grid with one cell per StatusWeekday. Each cell is a vertical row of
 * histogram items, one per time period of that day, filled from the period's open, closed and
 * total counts. The caller owns the list, changes it in place and then calls notifyDataSetChanged.
 * The adapter reads that list directly rather than through ArrayAdapter's own storage.
 */
package com.welverix.truckerpath.fragments.details;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.StatusTimePeriod;
import com.welverix.truckerpath.parseservice.StatusWeekday;
import com.welverix.truckerpath.utils.view.HistogramView;

import java.util.List;

public class HistoryGridArrayAdapter extends ArrayAdapter {

    private List<StatusWeekday> weekdays;
    private static final String HISTOGRAM_TAG = "HISTOGRAM_TAG:";

    public HistoryGridArrayAdapter(Context context, int resource, List<StatusWeekday> weekdays) {
        // The list is not handed to super, so ArrayAdapter's internal list stays empty and the
        // count and rows come only from the weekdays field.
        super(context, resource);
        this.weekdays = weekdays;
    }

    @Override
    public int getCount() {
        return this.weekdays.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StatusWeekday weekday = weekdays.get(position);
        LinearLayout v;
        if (convertView == null ) {
            //inflate rootView (grid item)
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = (LinearLayout) inflater.inflate(R.layout.histogram_grid_item, parent, false);

            //add one histogram item per time period in rootView
            for (int i = 0; i < weekday.statusTimePeriods.size(); i++) {
                // Item views are built only when a cell is first inflated; a recycled cell keeps
                // the items it was made with, and only their values are rewritten below.
                View histogramItem = inflater.inflate(R.layout.histogram_list_item, v, false);
                // Tags run "HISTOGRAM_TAG:0", "HISTOGRAM_TAG:1", and so on, so the update loop can
                // find item i again in a recycled cell.
                histogramItem.setTag(HISTOGRAM_TAG + i);
                v.addView(histogramItem);
            }
        } else {
            v = (LinearLayout) convertView;
        }

        //set weekday name
        TextView weekdayName = (TextView) v.findViewById(R.id.weekday_name);
        // getValue is matched against upper-case US day names in the chart fragment, so for
        // example MONDAY is shown as MONDAYS.
        weekdayName.setText(weekday.name.getValue() + "S");

        //set values in histogram items
        for (int i = 0; i < weekday.statusTimePeriods.size(); i++) {
            StatusTimePeriod statusTimePeriod = weekday.statusTimePeriods.get(i);
            // Finds item i again by the tag it got at inflation, whether the cell is new or
            // recycled.
            View histogramItem = v.findViewWithTag(HISTOGRAM_TAG + i);

            HistogramView histogramView = (HistogramView) histogramItem.findViewById(R.id.histogram_view);
            histogramView.update(statusTimePeriod.openCount, statusTimePeriod.closedCount, statusTimePeriod.allCount);

            TextView textView = (TextView) histogramItem.findViewById(R.id.hours);
            textView.setText(statusTimePeriod.timePeriod.fromDateString() + " -");
        }

        return v;
    }
}
