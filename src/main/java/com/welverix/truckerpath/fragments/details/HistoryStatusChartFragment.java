package com.welverix.truckerpath.fragments.details;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.parse.ParseException;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.StatusWeekday;
import com.welverix.truckerpath.parseservice.WeightStationStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for showing status history as a chart
 */
public class HistoryStatusChartFragment extends Fragment implements HistoryStatusActivity.HistoryStatusListener {
    //region Fields
    private HistoryGridArrayAdapter adapter;
    /**
     * Backing list of the grid adapter, changed only on the main thread: onPostExecute of the fill
     * task replaces its content, and onHistoryStatusStartLoading clears it.
     */
    private List<StatusWeekday> weekdays;

    private List<WeightStationStatus> statuses;
    private ProgressBar progressBar;
    //endregion

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        weekdays = new ArrayList<StatusWeekday>();
        adapter = new HistoryGridArrayAdapter(getActivity(), R.layout.histogram_grid_item, weekdays);
    }

    /**
     * Registered in onStart, after onCreateView, so progressBar and the grid exist before any
     * callback. A first load that finished before this start is read from the activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        HistoryStatusActivity activity = (HistoryStatusActivity)getActivity();
        activity.addListener(this);
        if (statuses == null && activity.loadedStatuses != null)
            onHistoryStatusLoaded(activity.loadedStatuses, null);
    }

    /**
     * Unregistered on stop, paired with onStart, so a later load finishing while stopped is not
     * shown until the next refresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((HistoryStatusActivity)getActivity()).removeListener(this);
    }
    //endregion

    //region Core Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_status_history_chart, container, false);

        GridView gridView = (GridView) rootView.findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        return rootView;
    }
    //endregion

    //region Listener
    @Override
    public void onHistoryStatusStartLoading() {
        // statuses is null before the first load. Clearing weekdays here is what stops a refresh
        // from appending a second set of days.
        if (statuses != null)
            statuses.clear();
        weekdays.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHistoryStatusLoaded(List<WeightStationStatus> statuses, ParseException e) {
        // Kept by reference; the next start-loading callback clears this same list.
        this.statuses = statuses;
        FillDaysOfWeekTask task = new FillDaysOfWeekTask();
        task.execute();
    }
    //endregion

    //region Methods
    private void fillWeekdays(List<WeightStationStatus> statuses, List<StatusWeekday> weekdays) {
        // With no statuses the grid stays empty.
        if (statuses == null || statuses.size() == 0)
            return;

        for (StatusWeekday.WEEK_DAY_NAMES weekdayName : StatusWeekday.WEEK_DAY_NAMES.values()) {
            // One entry per weekday with two-hour periods, each filled with that day's statuses.
            StatusWeekday weekday = new StatusWeekday(weekdayName, StatusWeekday.HOUR_INTERVAL.TWO);
            List<WeightStationStatus> stationStatuses = getStatusesByDayOfWeek(weekdayName, statuses);
            weekday.updateTimePeriodListWithStatuses(stationStatuses);
            weekdays.add(weekday);
        }
    }

    private List<WeightStationStatus> getStatusesByDayOfWeek(StatusWeekday.WEEK_DAY_NAMES dayOfWeek, List<WeightStationStatus> statuses) {
        // Locale.US gives English names such as "Monday", upper-cased to "MONDAY" to match
        // getValue whatever the device language. The formatter is kept local because
        // SimpleDateFormat is not thread-safe and this runs from doInBackground.
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE", Locale.US);
        List<WeightStationStatus> resultStatuses = new ArrayList<WeightStationStatus>();

        for (WeightStationStatus stationStatus : statuses) {
            if (dayOfWeek.getValue().equals(formatter.format(stationStatus.getUpdatedAt()).toUpperCase()))
                resultStatuses.add(stationStatus);
        }
        return resultStatuses;
    }
    //endregion

    //region Nested - Asynch Tasks
    private class FillDaysOfWeekTask extends AsyncTask<Void, Void, Void> {
        // The background fill reads a copy of the statuses and writes its own list, so a refresh
        // that clears them meanwhile does not reach it.
        private final List<WeightStationStatus> taskStatuses = statuses == null ? null : new ArrayList<WeightStationStatus>(statuses);
        private final List<StatusWeekday> filledWeekdays = new ArrayList<StatusWeekday>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            fillWeekdays(taskStatuses, filledWeekdays);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The grid is refreshed only here, on the main thread, after the background fill. The
            // last fill replaces any earlier one, so two loads in a row do not append twice.
            weekdays.clear();
            weekdays.addAll(filledWeekdays);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        }
    }
    //endregion
}
