/*
 * Builds the pop-up view the map shows for a tapped marker, filled from the ServicePoint that the
 * shared map pairs with that marker. The map is keyed by ServicePoint, so each lookup scans every
 * entry and compares markers. The view is always built from scratch, and the fields are filled
 * only when a match is found. The address line and highway line are hidden when they have no data.
 */
package com.welverix.truckerpath.fragments.mapinfoview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.view.SimpleRatingBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for maps info window views. Builds a new view for the {@link ServicePoint} of the given marker.
 */
public class TruckerPathInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Marker - ServicePoint mapping
     */
    private HashMap<ServicePoint, Marker> servicePointToMarkerMap;

    /**
     * Used only to get the layout inflater service when the window is built.
     */
    private Context context;

    public TruckerPathInfoWindowAdapter(Context context, HashMap<ServicePoint, Marker> servicePointToMarkerMap) {
        this.context = context;
        this.servicePointToMarkerMap = servicePointToMarkerMap;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View infoWindowView = null;
        ServicePoint servicePoint = null;
        // Linear reverse lookup: if several entries hold an equal marker, the last one iterated
        // wins; if none match, servicePoint stays null and the empty layout is returned as it
        // stands.
        for (Map.Entry<ServicePoint, Marker> entry : servicePointToMarkerMap.entrySet()) {
            if (marker.equals(entry.getValue())) {
                servicePoint = entry.getKey();
            }
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and not attached, so a fresh view is returned on each call and
        // the map owns it.
        infoWindowView = inflater.inflate(R.layout.truckerpath_info_window, null, false);
        if (servicePoint != null) {
            TextView titleTextView = (TextView) infoWindowView.findViewById(R.id.place_title);
            titleTextView.setText(servicePoint.title);

            SimpleRatingBar ratingBar = (SimpleRatingBar) infoWindowView.findViewById(R.id.place_rating_bar);
            ratingBar.setRating(servicePoint.rtg);

            TextView addressTextView = (TextView) infoWindowView.findViewById(R.id.place_address);
            // city
            String city = "";
            // City and state are joined only when present, e.g. cit "Dallas" and stt "TX" give
            // "Dallas, TX", while an empty city with stt "TX" gives ", TX".
            if (servicePoint.cit != null && servicePoint.cit.length() > 0) {
                city = servicePoint.cit;
            }
            // state
            String state = "";
            if (servicePoint.stt != null && servicePoint.stt.length() > 0) {
                state = ", " + servicePoint.stt;
            }
            addressTextView.setText(city + state);
            // Hiding on empty text keeps a blank row from taking space when neither city nor state
            // is set.
            if (addressTextView.getText().length() == 0) {
                addressTextView.setVisibility(View.GONE);
            } else {
                addressTextView.setVisibility(View.VISIBLE);
            }

            TextView highwayTextView = (TextView) infoWindowView.findViewById(R.id.place_highway);
            // A hwy value of "0" counts as no highway, the same as null or empty; e.g. hwy "I-35"
            // with ext "12" shows "Highway: I-35, exit: 12".
            if (servicePoint.hwy != null && servicePoint.hwy.length() > 0 && !servicePoint.hwy.equals("0")) {
                highwayTextView.setVisibility(View.VISIBLE);
                String exit = "";
                if (servicePoint.ext != null && servicePoint.ext.length() > 0) {
                    exit = ", exit: " + servicePoint.ext;
                }
                highwayTextView.setText("Highway: " + servicePoint.hwy + exit);
            } else {
                highwayTextView.setVisibility(View.GONE);
            }
        }
        return infoWindowView;
    }

    /**
     * getInfoWindow never returns null here, so the map uses its view and does not fall back to
     * this method.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
