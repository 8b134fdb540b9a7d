/*
 * Builds a multiple-choice ListView whose rows come from R.array.settings_map_titles and whose
 * checked states mirror boolean preferences. onCreateView first checks each row from its stored
 * value, falling back to the resource default, and a click then writes that row's new state
 * straight back. Row position is the only link between a title, its key in KEYS and its default in
 * DEFAULTS.
 */
package com.welverix.truckerpath.fragments.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welverix.truckerpath.R;

/**
 * The map categories as a checked list. Each row is stored under the same preference key, with the
 * same default, that the maps and PointsFilterer read.
 */
public class SettingsFragment extends Fragment {

    /**
     * In the order of R.array.settings_map_titles.
     */
    private static final String[] KEYS = {"map_truckstops", "map_tapetro", "map_pilotfly", "map_loves",
            "map_weighstations", "map_restareas", "map_walmarts", "map_catscales", "map_parking",
            "map_fuelstation", "map_hotels", "map_washes"};
    /**
     * Parallel to KEYS: DEFAULTS[i] is the default for KEYS[i], so both arrays must keep the same
     * length and order.
     */
    private static final int[] DEFAULTS = {R.bool.default_preference_map_truckstops,
            R.bool.default_preference_map_tapetro, R.bool.default_preference_map_pilotfly,
            R.bool.default_preference_map_loves, R.bool.default_preference_map_weighstations,
            R.bool.default_preference_map_restareas, R.bool.default_preference_map_walmarts,
            R.bool.default_preference_map_catscales, R.bool.default_preference_map_parking,
            R.bool.default_preference_map_fuelstation, R.bool.default_preference_map_hotels,
            R.bool.default_preference_map_washes};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final ListView listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.settings_map_titles,
                android.R.layout.simple_list_item_multiple_choice));
        // Loops over KEYS, so the title array must have exactly as many rows as there are keys;
        // e.g. row 3 shows the value of map_loves.
        for (int i = 0; i < KEYS.length; i++) {
            listView.setItemChecked(i, preferences.getBoolean(KEYS[i], getResources().getBoolean(DEFAULTS[i])));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In CHOICE_MODE_MULTIPLE the ListView toggles the row's checked state before
                // calling this listener, so isItemChecked already gives the new value; apply
                // writes it without blocking.
                preferences.edit().putBoolean(KEYS[position], listView.isItemChecked(position)).apply();
            }
        });
        return listView;
    }
}
