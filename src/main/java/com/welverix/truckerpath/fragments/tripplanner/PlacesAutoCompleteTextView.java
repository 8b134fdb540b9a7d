/*
 * Fills the dropdown of an AutoCompleteTextView from the Places autocomplete service. Every
 * constructor sets a PlacesAdapter. Its filter calls fetchSuggestions on the filter's worker
 * thread and publishes the list on the main thread, where the adapter swaps it in and tells the
 * view to redraw. Typing starts this through AutoCompleteTextView, and filter() starts it for the
 * current text when asked.
 */
package com.welverix.truckerpath.fragments.tripplanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;
import com.welverix.truckerpath.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field that suggests place names from the Places autocomplete service as the user types.
 */
public class PlacesAutoCompleteTextView extends AutoCompleteTextView {

    //region Constants
    // Relative to R.string.google_maps_api_url.
    private static final String AUTOCOMPLETE_URL = "place/autocomplete/json";

    private static final String KEY = "key";
    private static final String INPUT = "input";
    //endregion

    //region HTTP Services
    private static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();
    //endregion

    public PlacesAutoCompleteTextView(Context context) {
        super(context);
        // All three constructors end in init, so the adapter is set however the view is created.
        init();
    }

    public PlacesAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlacesAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setAdapter(new PlacesAdapter(getContext()));
    }

    /**
     * Fetches suggestions for the current text and shows them, as typing does.
     */
    public void filter() {
        // Hands the text to the adapter's filter through AutoCompleteTextView.performFiltering,
        // without the length threshold that typed text must reach first.
        performFiltering(getText(), 0);
    }

    /**
     * Holds the suggestions of the last request; its filter runs the request on the filter's own
     * background thread.
     */
    private class PlacesAdapter extends ArrayAdapter<String> {
        /**
         * Replaced as a whole on each publish and never changed in place; getCount and getItem
         * read it instead of ArrayAdapter's own list, which stays empty.
         */
        private List<String> suggestions = new ArrayList<String>();

        public PlacesAdapter(Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line);
        }

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public String getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public Filter getFilter() {
            // A new Filter on every call; AutoCompleteTextView fetches it once, when the adapter
            // is set.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A null constraint leaves values null and count 0, so publishResults keeps
                    // the old list.
                    if (constraint != null) {
                        List<String> found = fetchSuggestions(constraint.toString());
                        results.values = found;
                        // fetchSuggestions always returns a list, empty on failure, so count is 0
                        // or more.
                        results.count = found.size();
                    }
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results.values != null) {
                        suggestions = (List<String>) results.values;
                    }
                    // A count of 0, after a failed or empty lookup, invalidates the data; e.g. an
                    // empty list from a failed request replaces the old suggestions and no rows
                    // are shown.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }

    /**
     * Descriptions of the predictions for input, or an empty list when the request fails.
     */
    private List<String> fetchSuggestions(String input) {
        List<String> result = new ArrayList<String>();
        try {
            // A request factory with a JSON parser is built for every lookup, while the transport
            // and JSON factory are shared statics.
            HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.setParser(new JsonObjectParser(JSON_FACTORY));
                }
            });
            GenericUrl url = new GenericUrl(getContext().getString(R.string.google_maps_api_url) + AUTOCOMPLETE_URL);
            url.put(INPUT, input);
            url.put(KEY, getContext().getString(R.string.places_api_key));
            // parseAs maps only predictions and their description; a prediction without one adds
            // null to the list.
            AutocompleteResult autocompleteResult = requestFactory.buildGetRequest(url).execute().parseAs(AutocompleteResult.class);
            if (autocompleteResult.predictions != null) {
                for (Prediction prediction : autocompleteResult.predictions) {
                    result.add(prediction.description);
                }
            }
        } catch (Exception e) {
            // Any failure ends here, and the list returned holds whatever was added before it:
            // empty when the request or the parsing failed.
            e.printStackTrace();
        }
        return result;
    }

    //region Nested - Network Mapping Objects
    public static class AutocompleteResult {
        @Key("predictions")
        public List<Prediction> predictions;
    }

    public static class Prediction {
        @Key("description")
        public String description;
    }
    //endregion
}
