/*
 * Renders one list row per WeightStationStatus: an open or closed icon, then the status's update
 * time shown as a long date, a clock time, the time elapsed since then and the weekday name. Rows
 * come from the list passed to the constructor, which the caller refills in place, so the count
 * and the items are read from that list on every call.
 */
package com.welverix.truckerpath.fragments.details;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.WeightStationStatus;
import com.welverix.truckerpath.utils.view.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryStatusArrayAdapter extends ArrayAdapter<WeightStationStatus> {

    private List<WeightStationStatus> weightStationStatuses;
    private int resource;

    public HistoryStatusArrayAdapter(Context context, int resource, List<WeightStationStatus> statuses) {
        // Only the layout id is passed up, so ArrayAdapter's own list stays empty; that is why
        // getItem and getCount are overridden to read the external list.
        super(context, resource);
        this.weightStationStatuses = statuses;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater;
        View rowView = convertView;

        if (rowView == null) {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row is inflated only when no recycled view is given; every field of a recycled row
            // is set again below.
            rowView = inflater.inflate(resource, parent, false);
        }

        WeightStationStatus status = weightStationStatuses.get(position);

        //set status icon (0 - closed, 1 - open)
        ImageView statusIcon = (ImageView) rowView.findViewById(R.id.status_icon);
        int statusIconResourceId = -1;
        switch (status.getStatus()) {
            case 0:
                statusIconResourceId = R.drawable.ic_closed;
                break;
            case 1:
                statusIconResourceId = R.drawable.ic_open;
                break;
        }
        statusIcon.setImageResource(statusIconResourceId);

        //set statusDate
        TextView dateTextView = (TextView)rowView.findViewById(R.id.status_date);
        // Long date and time formats follow the device's locale and its 12/24-hour setting, read
        // from the context on each call.
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getContext());
        dateTextView.setText(dateFormat.format(status.getUpdatedAt()));

        //set statusTime
        TextView timeTextView = (TextView)rowView.findViewById(R.id.status_time);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        timeTextView.setText(timeFormat.format(status.getUpdatedAt()));

        //set statusTimeSince
        TextView timeSinceTextView = (TextView)rowView.findViewById(R.id.status_time_since);
        timeSinceTextView.setText(DateUtils.getTimeSpentSinceDate(status.getUpdatedAt()));

        //set statusWeekday
        TextView weekdayTextView = (TextView)rowView.findViewById(R.id.status_weekday);

        // Uses the default locale, so the weekday name is localized, unlike the chart's matching,
        // which uses the US locale.
        DateFormat weekDayFormat = new SimpleDateFormat("EEEE");
        String weekday = weekDayFormat.format(status.getUpdatedAt());
        weekdayTextView.setText(weekday);

        return rowView;
    }

    @Override
    public WeightStationStatus getItem(int position) {
        return weightStationStatuses.get(position);
    }

    @Override
    public int getCount() {
        return weightStationStatuses.size();
    }
}
