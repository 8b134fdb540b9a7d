/*
 * Turns each restaurant in a list it shares with its fragment into one row showing the name, star
 * rating, whether it is open now, and its straight-line distance from the service point being
 * viewed. The base adapter is given no items, so the count, item lookup and row binding all read
 * the held list directly. The owner refreshes rows by changing that list and calling
 * notifyDataSetChanged.
 */
package com.welverix.truckerpath.fragments.details;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;
import com.welverix.truckerpath.utils.view.SimpleRatingBar;

import java.util.List;

/**
 * Array adapter for restaurants
 */
public class RestaurantsArrayAdapter extends ArrayAdapter<NearbyRestaurantsFetcher.Restaurant> {
    /**
     * Held by reference, because the fragment clears and refills this same list instance and
     * expects the rows to follow.
     */
    private List<NearbyRestaurantsFetcher.Restaurant> restaurants;
    private int resource;
    private ServicePoint servicePoint;

    public RestaurantsArrayAdapter(Context context, int resource, List<NearbyRestaurantsFetcher.Restaurant> restaurants,
                                   ServicePoint servicePoint) {
        super(context, resource);
        this.restaurants = restaurants;
        this.resource = resource;
        this.servicePoint = servicePoint;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled row may carry a previous restaurant's values, so every view below is set or
        // hidden on each call.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(resource, parent, false);
        }
        final NearbyRestaurantsFetcher.Restaurant restaurant = restaurants.get(position);

        TextView restaurantName = (TextView) v.findViewById(R.id.restaurant_name);
        restaurantName.setText(restaurant.name);

        SimpleRatingBar ratingBar = (SimpleRatingBar) v.findViewById(R.id.restaurant_rating_bar);
        // The cast drops the fraction, so a rating of 4.7 shows four stars.
        ratingBar.setRating((int) restaurant.rating);

        TextView openingNow = (TextView)v.findViewById(R.id.opening_now);
        // Restaurants without hours data hide the label instead of being shown as open or closed.
        if (restaurant.openingHours != null) {
            openingNow.setVisibility(View.VISIBLE);
            Resources r = getContext().getResources();
            if (restaurant.openingHours.openNow) {
                openingNow.setText(r.getString(R.string.restaurant_open_now));
                openingNow.setTextColor(r.getColor(R.color.green_light));
            }
            else {
                openingNow.setText(r.getString(R.string.restaurant_closed_now));
                openingNow.setTextColor(r.getColor(android.R.color.holo_red_light));
            }
        }
        else {
            openingNow.setVisibility(View.GONE);
        }

        Location servicePointLocation = GoogleMapUtils.convertLatLngToLocation(servicePoint.latLng);
        Location restaurantLocation = GoogleMapUtils.convertLatLngToLocation(new LatLng(restaurant.geometry.location.latitude,
                                                                                       restaurant.geometry.location.longitude));
        // distanceTo gives the distance in meters over the earth's surface between the two points.
        float distanceInMeters = servicePointLocation.distanceTo(restaurantLocation);
        double distanceInMiles = GoogleMapUtils.metersToMiles(distanceInMeters);

        String distanceText;
        String measureUnit;
        // Short distances read in whole feet and others in miles with one decimal. For example,
        // 1.26 miles shows "1.3", 0.05 miles takes the feet branch, and exactly 0.1 miles takes
        // the miles branch and shows "0.1". String.format uses the default locale, so the decimal
        // separator can be a comma.
        if (distanceInMiles < 0.1) {
            distanceText = String.format("%.0f", GoogleMapUtils.milesToFeet(distanceInMiles));
            measureUnit = getContext().getString(R.string.feet);
        }
        else {
            distanceText = String.format("%.1f", distanceInMiles);
            measureUnit = getContext().getString(R.string.miles);
        }

        TextView restaurantDistance = (TextView)v.findViewById(R.id.restaurant_distance_text_view);
        restaurantDistance.setText(distanceText);

        TextView placeMilesTextView = (TextView)v.findViewById(R.id.place_miles_text_view);
        placeMilesTextView.setText(measureUnit);

        return v;
    }

    /**
     * Needed because the superclass holds no items; the fragment's click handler finds the tapped
     * restaurant through this.
     */
    @Override
    public NearbyRestaurantsFetcher.Restaurant getItem(int position) {
        return restaurants.get(position);
    }

    @Override
    public int getCount() {
        return restaurants.size();
    }
}
