/*
 * Shows the history list by sharing the activity's statuses list rather than keeping a copy. The
 * adapter reads that list, and the activity refills it before it notifies listeners. This fragment
 * only clears the list when a new load starts and redraws when the load completes, and it listens
 * only between onStart and onStop.
 */
package com.welverix.truckerpath.fragments.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.parse.ParseException;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.parseservice.WeightStationStatus;

import java.util.List;

/**
 * Fragment for showing status history as a listView
 */
public class HistoryStatusListFragment extends Fragment implements HistoryStatusActivity.HistoryStatusListener {

    //region Fields
    public ServicePoint servicePoint;
    /**
     *  Reference to activity field
     */
    private List<WeightStationStatus> statuses;
    public ProgressBar progressBar;
    private HistoryStatusArrayAdapter adapter;
    //endregion

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shared list is taken in onCreate so it exists before onCreateView builds the adapter
        // on it. Because the list is never reassigned, a result loaded before this fragment
        // started is already in it.
        super.onCreate(savedInstanceState);

        //get reference to activity fields
        statuses =  ((HistoryStatusActivity)getActivity()).statuses;
        servicePoint = ((HistoryStatusActivity)getActivity()).servicePoint;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((HistoryStatusActivity)getActivity()).addListener(this);
    }

    /**
     * Unregistered on stop, paired with onStart; a load finishing while stopped leaves the
     * progress bar as it was.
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
        View rootView = inflater.inflate(R.layout.fragment_status_history_list, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        adapter = new HistoryStatusArrayAdapter(getActivity(), R.layout.status_history_list_item, statuses);
        listView.setAdapter(adapter);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        return rootView;
    }
    //endregion

    //region Listener
    @Override
    public void onHistoryStatusStartLoading() {
        // Empties the activity's shared list, so the rows disappear while the query runs.
        statuses.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHistoryStatusLoaded(List<WeightStationStatus> statuses, ParseException e) {
        // The parameter is unused, because by this call the activity has already copied the
        // result, plus the current status, into the shared list the adapter reads.
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }
    //endregion

}
