/*
 * Turns each signal into a list row card. A card shows either a review or a weigh station
 * open/closed status, along with the place title and rating, how long ago the signal happened and
 * the distance from the user's last known location. Rows are read from a list shared with the
 * owning fragment, which refills it and calls notifyDataSetChanged. getCount reports that list's
 * size. Distance is measured in meters, converted to miles, and shown in feet below a tenth of a
 * mile.
 */
package com.welverix.truckerpath.fragments.signals;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.parseservice.Signal;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;
import com.welverix.truckerpath.utils.view.DateUtils;
import com.welverix.truckerpath.utils.view.SimpleRatingBar;

import java.util.List;

public class SignalsArrayAdapter extends ArrayAdapter<Signal> {
    /**
     * Layout inflated for a row when no recycled view is passed in.
     */
    private int resource;
    private List<Signal> signals;

    public SignalsArrayAdapter(Context context, int resource, List<Signal> signals) {
        // The superclass is given no items, so the row count and the row data come from the shared
        // signals list instead. This is why getCount is overridden.
        super(context, resource);
        this.signals = signals;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Each field below is set in both branches or after them,
        // so values left from a previous signal are overwritten.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(resource, parent, false);
        }
        View header = v.findViewById(R.id.header_view);
        TextView signalTitleTextView = (TextView) v.findViewById(R.id.signal_title_text_view);
        ImageView signalImageView = (ImageView) v.findViewById(R.id.signal_icon);
        TextView placeTitleTextView = (TextView) v.findViewById(R.id.place_title_text_view);
        SimpleRatingBar ratingBar = (SimpleRatingBar) v.findViewById(R.id.place_rating_bar);
        TextView placeBodyTextView = (TextView) v.findViewById(R.id.place_address_text_view);
        TextView timeTextView = (TextView) v.findViewById(R.id.signal_date_text_view);
        ImageView placeImageView = (ImageView) v.findViewById(R.id.place_icon);

        Signal signal = signals.get(position);

        // A signal with a review, or a point with no status, is drawn as a review card (with no
        // text when it has no review). Anything else is drawn as a weigh station status card.
        if (signal.review != null || signal.servicePoint.status == null) {
                signalTitleTextView.setText("New Review");
                signalImageView.setImageResource(R.drawable.ic_action_edit_white);
                header.setBackgroundColor(getContext().getResources().getColor(R.color.trucker_path_blue));
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(signal.servicePoint.rtg);
                placeBodyTextView.setText(signal.review != null ? signal.review.getText() : null);
                placeImageView.setImageResource(signal.servicePoint.getPinResource());
        } else {
            signalTitleTextView.setText("Weigh Station Status");
            signalImageView.setImageResource(R.drawable.ic_status_white);
            ratingBar.setVisibility(View.GONE);
            placeImageView.setImageResource(R.drawable.pin_weighstations);

            // A status value of 0 is shown as closed, and any other value as open.
            if (signal.servicePoint.status.getStatus() == 0) {
                header.setBackgroundColor(getContext().getResources().getColor(android.R.color.holo_red_light));
                placeBodyTextView.setText("Weigh Station is closed.");
            } else {
                header.setBackgroundColor(getContext().getResources().getColor(R.color.green_light));
                placeBodyTextView.setText("Weigh Station is open.");
            }
        }

        placeTitleTextView.setText(signal.servicePoint.title);

        timeTextView.setText(DateUtils.getTimeSpentSinceDate(signal.getSignalDate()));

        Location servicePointLocation = GoogleMapUtils.convertLatLngToLocation(signal.servicePoint.latLng);
        // Uses the last location held by the app's location manager, which is not refreshed here.
        Location userLocation = ((TruckerPathApplication) getContext().getApplicationContext()).appLocationManager.getLastLocation();

        float distance = servicePointLocation.distanceTo(userLocation);
        double distanceInMiles = GoogleMapUtils.metersToMiles(distance);

        String distanceString;
        String measureUnit;

        // Below 0.1 miles the distance is shown in whole feet, converted through milesToFeet and
        // formatted with no decimals. From 0.1 upward it is shown in miles to one decimal, so 2.34
        // shows as 2.3.
        if (distanceInMiles < 0.1) {
            distanceString = String.format("%.0f", GoogleMapUtils.milesToFeet(distanceInMiles));
            measureUnit = getContext().getString(R.string.feet);
        } else {
            // String.format without a locale uses the device's default locale, so the decimal
            // separator can differ between devices.
            distanceString = String.format("%.1f", distanceInMiles);
            measureUnit = getContext().getString(R.string.miles);
        }

        TextView distanceTextView = (TextView) v.findViewById(R.id.place_distance_text_view);
        distanceTextView.setText(distanceString);

        TextView milesFeetTextView = (TextView) v.findViewById(R.id.place_miles_text_view);
        milesFeetTextView.setText(measureUnit);

        return v;
    }

    @Override
    public int getCount() {
        // Backed by the shared list rather than the superclass's empty storage.
        return signals.size();
    }
}
