/*
 * Renders each search result row with the place's pin icon, title, rating, address and distance in
 * miles from the app's last known location. Rows come from a list that the caller owns and keeps
 * changing. getView reads that list directly every time, so the caller refreshes rows with
 * notifyDataSetChanged after editing it.
 */
package com.welverix.truckerpath.fragments.searchplaces;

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
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.location.AppLocationManager;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;
import com.welverix.truckerpath.utils.view.SimpleRatingBar;

import java.util.List;

public class SearchPlacesAdapter extends ArrayAdapter<ServicePoint> {

  private List<ServicePoint> places;
  private int resource;

  /**
   * The list is not passed to the ArrayAdapter superclass, so the superclass holds no items of its
   * own; getCount and getView read the places field instead.
   */
  public SearchPlacesAdapter(Context context, int resource, List<ServicePoint> places) {
    super(context, resource);
    this.resource = resource;
    this.places = places;
  }

  @Override
  public int getCount() {
    return places.size();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row;
    // A recycled row is reused as it is; every view below is overwritten, so no value from the
    // previously shown place survives.
    if (convertView != null) {
      row = convertView;
    } else {
      LayoutInflater inflater = (LayoutInflater) getContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      row = inflater.inflate(resource, parent, false);
    }
    ServicePoint place = places.get(position);

    ImageView placeIconImageView = (ImageView)row.findViewById(R.id.place_icon);
    placeIconImageView.setImageDrawable(getContext().getResources().getDrawable(place.getPinResource()));

    TextView placeTitleTextView = (TextView) row.findViewById(R.id.place_title_text_view);
    placeTitleTextView.setText(place.title);
    // An empty title collapses the view instead of leaving a blank line.
    placeTitleTextView.setVisibility(place.title.length() == 0 ? View.GONE : View.VISIBLE);

    SimpleRatingBar placeRatingBar = (SimpleRatingBar)row.findViewById(R.id.place_rating_bar);
    placeRatingBar.setRating(place.rtg);

    TextView placeAddressTextView = (TextView) row.findViewById(R.id.place_address_text_view);
    // Unicode replacement characters (U+FFFD) are stripped from the address before it is shown.
    String address = place.adr.replaceAll("\ufffd", "");
    placeAddressTextView.setText(address);
    placeAddressTextView.setVisibility(place.adr.length() == 0 ? View.GONE : View.VISIBLE);

    AppLocationManager appLocationManager = ((TruckerPathApplication)getContext().getApplicationContext()).appLocationManager;
    Location appLocation = appLocationManager.getLastLocation();
    Location placeLocation = GoogleMapUtils.convertLatLngToLocation(place.latLng);
    // distanceTo yields meters, which are converted to miles and printed with one decimal; for
    // example, 2414 m is about 1.49999 miles and shows as "1.5".
    float metersDistance = appLocation.distanceTo(placeLocation);
    double milesDistance = GoogleMapUtils.metersToMiles(metersDistance);
    String distanceText = String.format("%.1f", milesDistance);

    TextView placeDistanceTextView = (TextView) row.findViewById(R.id.place_distance_text_view);
    placeDistanceTextView.setText(distanceText);

    return row;
  }

}
