package com.welverix.truckerpath.fragments.showonmap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.base.BaseMapFragment;

/**
 * Shows one marker on a map at the position, icon and title passed in the intent extras.
 */
public class ShowOnTheMapActivity extends ActionBarActivity {

  public static final String TITLE_KEY = "TITLE_KEY";
  public static final String DRAWABLE_ID_KEY = "DRAWABLE_ID_KEY";
  public static final String LATITUDE_KEY = "LATITUDE_KEY";
  public static final String LONGITUDE_KEY = "LONGITUDE_KEY";

  private static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";

  private String title;
  private int drawableId;
  private LatLng latLng;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_show_on_the_map);

    Intent intent = getIntent();
    title = intent.getStringExtra(TITLE_KEY);
    // Missing extras fall back to 0: drawable id 0 and position 0,0. Callers must supply every
    // key.
    drawableId = intent.getIntExtra(DRAWABLE_ID_KEY, 0);
    latLng = new LatLng(intent.getDoubleExtra(LATITUDE_KEY, 0), intent.getDoubleExtra(LONGITUDE_KEY, 0));

    ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(title);

    // On a restore the fragment manager brings the map fragment back itself.
    if (savedInstanceState == null) {
      BaseMapFragment baseMapFragment = new PlaceMapFragment();
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.map_container, baseMapFragment, MAP_FRAGMENT_TAG);

      transaction.commit();
    }

  }

  /**
   * Map of the activity's one place. The placesSettingsOpenButton is hidden so that only the
   * single place is shown. A public static class, as the fragment manager requires of the
   * fragments it adds.
   */
  public static class PlaceMapFragment extends BaseMapFragment {

      @Override
      protected void setUpMap(GoogleMap googleMap) {
        ShowOnTheMapActivity activity = (ShowOnTheMapActivity) getActivity();
        placesSettingsOpenButton.setVisibility(View.GONE);
        // Zoom 18 is a close street-level view centred on the place.
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(activity.latLng, 18));
        getMap().addMarker(new MarkerOptions()
            .position(activity.latLng).icon(BitmapDescriptorFactory.fromResource(activity.drawableId)));
      }

      @Override
      public void onPause() {
        super.onPause();
        // Removes the marker and other map overlays whenever the fragment pauses. Without a map
        // the next resume sets it up again, with the marker.
        map.clear();
        map = null;
      }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Up finishes this activity, which returns to whichever screen opened it.
      case android.R.id.home:
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    FlurryAgent.logEvent("ShowOnTheMap");
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The Flurry session runs from onStart to onStop, so the event logged in onResume falls inside
    // it.
    FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
  }

  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

}
