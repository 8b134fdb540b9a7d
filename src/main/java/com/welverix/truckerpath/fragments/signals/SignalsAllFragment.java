/*
 * Shows a list of signals fetched in the background and opens the details screen for the one
 * tapped. One list, created in onCreate, is handed to a SignalsArrayAdapter. A background task
 * fetches signals through Signal.getByDateSignals, then on the main thread replaces the list's
 * contents and notifies the adapter. A tap stores that signal's service point on the application
 * object before starting DetailsActivity.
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

public class SignalsAllFragment extends Fragment {

    /**
     * Created once in onCreate and shared by reference with the adapter, so it must be refilled in
     * place and never reassigned.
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
        View view = inflater.inflate(R.layout.fragment_signals_all, container, false);

        ListView listView = (ListView) view.findViewById(R.id.list_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        adapter = new SignalsArrayAdapter(getActivity(), R.layout.signal_list_item, signals);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter draws its rows from this same list, so a list position indexes it
                // directly.
                Signal signal = signals.get(position);
                ((TruckerPathApplication)
                        getActivity().getApplicationContext()).servicePointForDetails = signal.servicePoint;

                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                startActivity(intent);
            }
        });
        // A fresh fetch runs every time the view is created, not once per fragment.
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

            // Runs off the main thread, so it only fetches and touches no views.
            return Signal.getByDateSignals(getActivity());
        }

        @Override
        protected void onPostExecute(List<Signal> signals) {
            super.onPostExecute(signals);
            // Clearing and adding into the existing list keeps the adapter's reference valid, and
            // notifyDataSetChanged then redraws the rows.
            SignalsAllFragment.this.signals.clear();
            SignalsAllFragment.this.signals.addAll(signals);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        }
    }
}
