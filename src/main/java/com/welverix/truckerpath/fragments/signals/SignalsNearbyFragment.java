/*
 * Shows signals fetched through Signal.getByDistanceSignals in a list and opens the details screen
 * for the one tapped. One list, created in onCreate, is shared with a SignalsArrayAdapter. A
 * background task fetches the signals, then on the main thread swaps the list contents and
 * notifies the adapter, and a progress bar shows while it runs. Tapping a row places its service
 * point on the application object and starts DetailsActivity.
 */
package com.welverix.truckerpath.fragments.signals;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.fragments.details.DetailsActivity;
import com.welverix.truckerpath.parseservice.Signal;

import java.util.ArrayList;
import java.util.List;

public class SignalsNearbyFragment extends Fragment {

    /**
     * Owned by the fragment and read by the adapter through the same reference; only its contents
     * ever change.
     */
    private List<Signal> signals;
    private ProgressBar progressBar;
    private SignalsArrayAdapter adapter;
    private SignalsTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signals = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signals_nearby, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        ListView listView = (ListView) view.findViewById(R.id.list_view);
        adapter = new SignalsArrayAdapter(getActivity(), R.layout.signal_list_item, signals);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A row position indexes this list directly because the adapter draws its rows
                // from it.
                Signal signal = signals.get(position);
                ((TruckerPathApplication)
                        getActivity().getApplicationContext()).servicePointForDetails = signal.servicePoint;

                // The service point travels through the application object rather than the Intent,
                // so it must be set before the activity starts.
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                startActivity(intent);
            }
        });

        // Each onCreateView launches a fresh fetch.
        task = new SignalsTask();
        task.execute();
        return view;
    }

    private class SignalsTask extends AsyncTask<Void, Void, List<Signal>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Signal> doInBackground(Void... voids) {

            return Signal.getByDistanceSignals(getActivity());
        }

        @Override
        protected void onPostExecute(List<Signal> signals) {
            super.onPostExecute(signals);
            // Contents are replaced in place, so the adapter, which holds the same list, sees the
            // new rows once it is notified.
            SignalsNearbyFragment.this.signals.clear();
            SignalsNearbyFragment.this.signals.addAll(signals);
            adapter.notifyDataSetChanged();

            progressBar.setVisibility(View.GONE);
        }
    }
}
