/*
 * Keeps a set of station ids as strings in the default shared preferences, behind one process-wide
 * instance. addIds merges ids in, retainIds cuts the set to the ids that are both stored and
 * given, and isInSet tests one id. Every call rereads the set from preferences, so one caller's
 * write is seen by the next call.
 */
package com.welverix.truckerpath.weighstationtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ids of the weigh stations already warned about, kept in the app's preferences. A station leaves
 * the set when the tracker finds the device away from it, so the next approach warns again.
 */
public class GeofenceStorage {

    private static final String WARNED_IDS_KEY = "com.welverix.truckerpath.weighstationtracker.WARNED_IDS";

    private static GeofenceStorage instance;

    private SharedPreferences preferences;

    public static GeofenceStorage getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the shared instance
            // does not hold an activity alive.
            instance = new GeofenceStorage(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceStorage(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isInSet(int id) {
        // Ids are stored as decimal strings, so 42 is looked up as "42".
        return getIds().contains(String.valueOf(id));
    }

    public void addIds(List<Integer> ids) {
        // The set from getStringSet is copied before it is changed, because edits made to the
        // returned set itself are not reliably saved.
        Set<String> stored = new HashSet<String>(getIds());
        for (Integer id : ids) {
            stored.add(String.valueOf(id));
        }
        preferences.edit().putStringSet(WARNED_IDS_KEY, stored).apply();
    }

    /**
     * Keeps only the given ids; the others are forgotten.
     */
    public void retainIds(List<Integer> ids) {
        Set<String> kept = new HashSet<String>();
        for (Integer id : ids) {
            kept.add(String.valueOf(id));
        }
        // Example: stored {3, 7} and given [7, 9] leaves {7}. 9 is not added, so retainIds never
        // marks a new station.
        kept.retainAll(getIds());
        preferences.edit().putStringSet(WARNED_IDS_KEY, kept).apply();
    }

    private Set<String> getIds() {
        return preferences.getStringSet(WARNED_IDS_KEY, new HashSet<String>());
    }
}
