/*
 * Feeds a ListView with service point rows and narrows them by a text search over each point's key
 * words. The constructor copies the given items into filteredItems, which getCount, getItem and
 * getView read. PlacesFilter snapshots allItems under mLock on a worker thread and hands back a
 * new list, and publishResults swaps it into filteredItems on the UI thread. updateData resets the
 * rows and runs the filter again, so callers can refresh the rows after new data arrives. Each row
 * shows an icon, title, rating, address and a distance in miles from the user's last known
 * location.
 */
package com.welverix.truckerpath.fragments.placeslist;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.parseservice.WeightStationStatus;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;
import com.welverix.truckerpath.utils.view.SimpleRatingBar;

import java.util.ArrayList;
import java.util.List;

public class PlacesListAdapter extends ArrayAdapter<ServicePoint> {

    /**
     * Guards only the copying of allItems inside performFiltering.
     */
    private final Object mLock = new Object();

    private int resource;
    /**
     * Kept by reference as the full source for every filter pass; filteredItems is the adapter's
     * own list that is cleared and refilled.
     */
    private List<? extends ServicePoint> allItems;
    private List<ServicePoint> filteredItems;

    private PlacesFilter filter;

    private boolean isWeighStationMode;

    public PlacesListAdapter(Context context, int resource, List<? extends ServicePoint> items, boolean isWeighStationMode) {
        // The base adapter is given no items; the count and item overrides read filteredItems
        // instead.
        super(context, resource);
        this.resource = resource;
        this.allItems = items;
        this.filteredItems = new ArrayList<ServicePoint>(items);
        this.isWeighStationMode = isWeighStationMode;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(resource, parent, false);
        }

        ServicePoint place = filteredItems.get(position);

        ImageView iconImageView = (ImageView) rowView.findViewById(R.id.place_icon);
        Resources resources = getContext().getResources();
        // In weigh-station mode, points with tid 1 take their pin from their status; all other
        // points use their own pin resource.
        if (isWeighStationMode && place.tid == 1) {
            iconImageView.setImageDrawable(resources.getDrawable(WeightStationStatus.getStatusPinResource(place.status)));
        } else {
            iconImageView.setImageDrawable(resources.getDrawable(place.getPinResource()));
        }

        TextView placeTitleTextView = (TextView) rowView.findViewById(R.id.place_title_text_view);
        placeTitleTextView.setText(place.title);
        // An empty title hides the title view so the row collapses.
        placeTitleTextView.setVisibility(place.title.length() == 0 ? View.GONE : View.VISIBLE);

        SimpleRatingBar ratingBar = (SimpleRatingBar) rowView.findViewById(R.id.place_rating_bar);
        ratingBar.setRating(place.rtg);

        TextView addressTextView = (TextView) rowView.findViewById(R.id.place_address_text_view);
        // strip replacement characters
        String adr = place.adr.replaceAll("\ufffd", "");
        addressTextView.setText(adr);
        addressTextView.setVisibility(place.adr.length() == 0 ? View.GONE : View.VISIBLE);

        // Distance is measured from the app-wide last location each time a row binds, so rows show
        // fresh distances after a refresh; the metre value is converted to miles and formatted
        // with one decimal, e.g. 2.04 shows as "2.0".
        Location userLocation = ((TruckerPathApplication) TruckerPathApplication.getAppContext()).appLocationManager.getLastLocation();
        Location pointLocation = GoogleMapUtils.convertLatLngToLocation(place.latLng);

        float distance = userLocation.distanceTo(pointLocation);
        String distanceText = String.format("%.1f", (GoogleMapUtils.metersToMiles(distance)));
        TextView distanceTextView = (TextView) rowView.findViewById(R.id.place_distance_text_view);
        distanceTextView.setText(distanceText);

        return rowView;
    }

    /**
     * Requires getFilter to have been called first, since that is the only place filter is
     * created; the reset shows all rows until the filter result is published.
     */
    public void updateData(String filterWords) {
        filteredItems.clear();
        filteredItems.addAll(allItems);
        filter.filter(filterWords);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Created lazily once and then reused, so every caller shares the same filter
            // instance.
            filter = new PlacesFilter();
        }
        return filter;
    }

    @Override
    public ServicePoint getItem(int position) {
        return filteredItems.get(position);
    }

    private class PlacesFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // No text means no filtering: the result is a copy of all items.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<ServicePoint> list;
                synchronized (mLock) {
                    list = new ArrayList<ServicePoint>(allItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Compare lower case strings
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<? extends ServicePoint> values;
                synchronized (mLock) {
                    values = new ArrayList<ServicePoint>(allItems);
                }
                // Filters a snapshot, so changes to allItems during the loop do not affect this
                // pass.
                final int count = values.size();
                final ArrayList<ServicePoint> newValues = new ArrayList<ServicePoint>();
                // Check every item for key words containing the filter text
                for (int i = 0; i < count; i++) {
                    final ServicePoint value = values.get(i);
                    final String valueText = value.getKeyWords();
                    // If key words contain filter characters add to results
                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    } else {
                        // For all words in key words, search if they contain filter characters
                        for (String word : valueText.split(" ")) {
                            // Each item is added at most once, thanks to the break.
                            if (word.contains(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }
                // Set and return
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // noinspection unchecked
            filteredItems.clear();
            // Runs on the UI thread; a non-empty result refreshes the list, while an empty one
            // invalidates it.
            filteredItems.addAll((List<ServicePoint>) results.values);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
