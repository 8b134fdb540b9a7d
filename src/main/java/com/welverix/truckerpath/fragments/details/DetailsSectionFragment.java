/*
 * Builds the main info page for one service point taken from the hosting DetailsActivity. It fills
 * the contact, location, amenity and status views, and wires buttons that open the map,
 * directions, the phone, a browser, the review tab and the status history. Which rows and sections
 * appear depends on the point's fields: empty or "0" contact values hide their rows, sid and tid
 * pick the amenity section, and only tid equal to 1 gets the status controls. Status changes come
 * back through onPositiveClick from the ChangeStatusDialogFragment, which this page opens with
 * itself as target. Each load or save shows the spinner, and updateStatusTextView redraws the
 * status line when the background work ends.
 */
package com.welverix.truckerpath.fragments.details;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.fragments.showonmap.ShowOnTheMapActivity;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.parseservice.StatusHistory;
import com.welverix.truckerpath.parseservice.WeightStationStatus;
import com.welverix.truckerpath.utils.connection.AppConnectionManager;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;
import com.welverix.truckerpath.utils.view.SimpleRatingBar;

import java.util.Date;

/**
 * Purpose: fragment which shows main info about station
 */
public class DetailsSectionFragment extends Fragment implements ChangeStatusDialogFragment.AlertPositiveListener {
    /**
     * Fragment manager tag for the status dialog opened by the status button.
     */
    public static final String CHANGE_STATUS_FRAGMENT_TAG = "CHANGE_STATUS_FRAGMENT_TAG";

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The analytics event is logged each time the page is reported visible, not when it is
        // created.
        if (isVisibleToUser) {
            FlurryAgent.logEvent("Details.MainInfo");
        }
    }

    /**
     * These status views are looked up only when tid is 1 and stay null otherwise, so
     * prepareToUpdateStatusTextView and updateStatusTextView may run only for such points.
     */
    private TextView statusValueTextView;
    private ImageView statusValueImageView;
    private ProgressBar progressBar;

    /**
     * Shared by every click handler and status callback; status changes are written into its
     * status object in place.
     */
    private ServicePoint servicePoint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a DetailsActivity. The point is taken here so that it is set before
        // onCreateView builds the views.
        servicePoint = ((DetailsActivity) getActivity()).getServicePoint();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_details_main_info, container, false);

        View showOnMapButton = rootView.findViewById(R.id.show_on_map_button);
        showOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map screen gets the title, pin drawable and coordinates as extras under
                // these string keys, and needs to read them back under the same names.
                Intent intent = new Intent(getActivity(), ShowOnTheMapActivity.class);
                intent.putExtra("TITLE_KEY", servicePoint.title);
                intent.putExtra("DRAWABLE_ID_KEY", servicePoint.getPinResource());
                intent.putExtra("LATITUDE_KEY", servicePoint.latLng.latitude);
                intent.putExtra("LONGITUDE_KEY", servicePoint.latLng.longitude);
                startActivity(intent);
            }
        });

        // Both locations are captured once, when the view is built. The distance label and the
        // directions start point therefore use the last known location from that moment, not from
        // click time.
        final Location userLocation = ((TruckerPathApplication) getActivity().getApplication()).appLocationManager.getLastLocation();
        final Location pointLocation = GoogleMapUtils.convertLatLngToLocation(servicePoint.latLng);

        View directionsButton = rootView.findViewById(R.id.directions_button);
        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Coordinates are joined as "lat,lng" for the saddr and daddr query parameters;
                // for example, 40.5 and -74.25 give "40.5,-74.25".
                String saddr = userLocation.getLatitude() + "," + userLocation.getLongitude();
                String daddr = pointLocation.getLatitude() + "," + pointLocation.getLongitude();
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + saddr + "&daddr=" + daddr));
                startActivity(intent);
            }
        });

        TextView distanceTextView = (TextView) rootView.findViewById(R.id.distance_value);
        float distance = userLocation.distanceTo(pointLocation);
        // distanceTo returns meters. After conversion to miles the value is rounded to one
        // decimal, so a converted 12.345 shows as "12.3", using the default locale's decimal
        // separator.
        String formattedDistance = String.format("%.1f", GoogleMapUtils.metersToMiles(distance));
        distanceTextView.setText(formattedDistance + " " + getString(R.string.miles));

        View addReviewButton = rootView.findViewById(R.id.review_button);
        addReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailsActivity activity = (DetailsActivity) getActivity();
                // This switches to tab 1 first and then casts that tab's fragment to
                // ReviewSectionFragment, so tab 1 must hold that fragment or the cast fails.
                activity.setTab(1);
                ReviewSectionFragment fragment = (ReviewSectionFragment) activity.getTabFragment(1);
                fragment.showAddReviewDialog();
            }
        });

        // Checked once, up front. On a device without telephony the call and fax rows stay
        // visible, but a tap does nothing.
        final boolean hasTelephony = getActivity().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        View callButton = rootView.findViewById(R.id.call_button);
        // A null, empty or "0" number hides the whole call row.
        if (servicePoint.phn != null && servicePoint.phn.length() > 0 && !servicePoint.phn.equals("0")) {
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasTelephony) {
                        // The number is trimmed so surrounding spaces don't end up in the tel:
                        // URI. ACTION_CALL places the call directly rather than opening the
                        // dialer, and it needs the call permission.
                        String uri = "tel:" + servicePoint.phn.trim();
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                        startActivity(intent);
                    }
                }
            });
            TextView phoneNumberTextView = (TextView) rootView.findViewById(R.id.call_phone_number_value);
            phoneNumberTextView.setText(servicePoint.phn);
        } else {
            callButton.setVisibility(View.GONE);
        }

        View faxButton = rootView.findViewById(R.id.fax_button);
        // The fax row follows the phone row's rule: it shows only for a non-null, non-empty value
        // other than "0", and a tap calls that number through the same ACTION_CALL path.
        if (servicePoint.fax != null && servicePoint.fax.length() > 0 && !servicePoint.fax.equals("0")) {
            faxButton.setVisibility(View.VISIBLE);
            faxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasTelephony) {
                        String uri = "tel:" + servicePoint.fax.trim();
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                        startActivity(intent);
                    }
                }
            });
            TextView faxNumberTextView = (TextView) rootView.findViewById(R.id.fax_phone_number_value);
            faxNumberTextView.setText(servicePoint.fax);
        } else {
            faxButton.setVisibility(View.GONE);
        }

        View webSiteButton = rootView.findViewById(R.id.web_site_button);
        if (servicePoint.web != null && servicePoint.web.length() > 0) {
            webSiteButton.setVisibility(View.VISIBLE);
            webSiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = servicePoint.web;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });

            TextView webSiteTextView = (TextView) rootView.findViewById(R.id.web_site_value);
            webSiteTextView.setText(servicePoint.web);
        } else {
            webSiteButton.setVisibility(View.GONE);
        }

        View changeStatusButton = rootView.findViewById(R.id.ws_status_button);
        // The status button and status line exist only when tid equals 1; every other point hides
        // the button and leaves the status views unset.
        if (servicePoint.tid == 1) {
            changeStatusButton.setVisibility(View.VISIBLE);
            changeStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The network is checked at tap time; when offline, the no-network notice
                    // appears instead of the dialog.
                    if (AppConnectionManager.isNetworkAvailable(getActivity())) {
                        // Passing this fragment makes it the dialog's target, so the dialog's OK
                        // button ends in onPositiveClick below.
                        final ChangeStatusDialogFragment dialogFragment = ChangeStatusDialogFragment.newInstance(DetailsSectionFragment.this);
                        Bundle bundle = new Bundle();

                        // Dialog list positions match status codes, because onPositiveClick stores
                        // the chosen position as the status. A status of -1 or lower opens as
                        // position 0, so the first entry starts checked.
                        int status = servicePoint.status.getStatus();
                        if (status <= -1) {
                            status = 0;
                        }
                        bundle.putInt(ChangeStatusDialogFragment.STATUS_POSITION_TAG, status);
                        dialogFragment.setArguments(bundle);
                        dialogFragment.show(getFragmentManager(), CHANGE_STATUS_FRAGMENT_TAG);
                    } else {
                        AppConnectionManager.showNoNetworkDialog(getActivity());
                    }
                }
            });

            statusValueTextView = (TextView) rootView.findViewById(R.id.ws_status_value);
            statusValueImageView = (ImageView) rootView.findViewById(R.id.status_value_image);
            progressBar = (ProgressBar) rootView.findViewById(R.id.status_progress_bar);

            // When online, a spinner shows while the status is reloaded, and the text is redrawn
            // when the load ends; after a failed load, and when offline, the status already held
            // in servicePoint is shown as is.
            if (AppConnectionManager.isNetworkAvailable(getActivity())) {
                prepareToUpdateStatusTextView();
                // The callback ignores both of its arguments and reads servicePoint.status
                // directly when it redraws.
                WeightStationStatus.loadStatusForStation(servicePoint,
                        new WeightStationStatus.WeightStationStatusCallback() {
                            @Override
                            public void done(ServicePoint stationWithStatus, ParseException e) {
                                updateStatusTextView();
                            }
                        }
                );
            } else {
                updateStatusTextView();
            }
        } else {
            changeStatusButton.setVisibility(View.GONE);
        }

        View historyStatusButton = rootView.findViewById(R.id.history_button);
        // The history button follows the same tid rule as the status button. The history screen is
        // started with no extras, so nothing about this point is passed to it.
        if (servicePoint.tid == 1) {
            historyStatusButton.setVisibility(View.VISIBLE);
            historyStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), HistoryStatusActivity.class));
                }
            });
        } else {
            historyStatusButton.setVisibility(View.GONE);
        }

        TextView nameTextView = (TextView) rootView.findViewById(R.id.place_name_text_view);
        nameTextView.setText(servicePoint.title);

        ImageView iconImageView = (ImageView) rootView.findViewById(R.id.place_icon);
        iconImageView.setImageDrawable(getResources().getDrawable(servicePoint.getPinResource()));

        SimpleRatingBar ratingBar = (SimpleRatingBar) rootView.findViewById(R.id.place_rating_bar);
        ratingBar.setRating(servicePoint.rtg);

        View truckStopsSectionView = rootView.findViewById(R.id.truck_stops_section);
        View hotelsSectionView = rootView.findViewById(R.id.hotels_section);
        View weighStationsSectionView = rootView.findViewById(R.id.weigh_stations_section);

        // sid is tested before tid, so a point with a nonzero sid gets the truck stop section even
        // when tid is 1 or 10. At most one of the three sections is visible.
        if (servicePoint.sid != 0) {
            truckStopsSectionView.setVisibility(View.VISIBLE);
            hotelsSectionView.setVisibility(View.GONE);
            weighStationsSectionView.setVisibility(View.GONE);

            TextView scalesValueTextView = (TextView) rootView.findViewById(R.id.scales_value);
            // Each amenity row goes through setTextAndStyleForTextView; the overload used follows
            // the declared type of the field passed in.
            setTextAndStyleForTextView(scalesValueTextView, servicePoint.scl);

            TextView showersValueTextView = (TextView) rootView.findViewById(R.id.showers_value);
            setTextAndStyleForTextView(showersValueTextView, servicePoint.shw);

            TextView wifiValueTextView = (TextView) rootView.findViewById(R.id.wifi_value);
            setTextAndStyleForTextView(wifiValueTextView, servicePoint.wif);

            TextView atmValueTextView = (TextView) rootView.findViewById(R.id.atm_value);
            setTextAndStyleForTextView(atmValueTextView, servicePoint.atm);

            TextView bulkValueTextView = (TextView) rootView.findViewById(R.id.bulk_def_value);
            setTextAndStyleForTextView(bulkValueTextView, servicePoint.blk);

            TextView tireCareValueTextView = (TextView) rootView.findViewById(R.id.tire_care_value);
            setTextAndStyleForTextView(tireCareValueTextView, servicePoint.trc);

            TextView transfloValueTextView = (TextView) rootView.findViewById(R.id.transflo_express_value);
            setTextAndStyleForTextView(transfloValueTextView, servicePoint.tfl);

            TextView rvDumpValueTextView = (TextView) rootView.findViewById(R.id.rv_dump_station_value);
            setTextAndStyleForTextView(rvDumpValueTextView, servicePoint.rvd);
        } else if (servicePoint.tid == 1) {
            truckStopsSectionView.setVisibility(View.GONE);
            hotelsSectionView.setVisibility(View.GONE);
            weighStationsSectionView.setVisibility(View.VISIBLE);

            TextView prePassValueTextView = (TextView) rootView.findViewById(R.id.pre_pass_value);
            setTextAndStyleForTextView(prePassValueTextView, servicePoint.prp);
        } else if (servicePoint.tid == 10) {
            truckStopsSectionView.setVisibility(View.GONE);
            hotelsSectionView.setVisibility(View.VISIBLE);
            weighStationsSectionView.setVisibility(View.GONE);

            TextView faxScanServiceValueTextView = (TextView) rootView.findViewById(R.id.fax_scan_service_value);
            setTextAndStyleForTextView(faxScanServiceValueTextView, servicePoint.fsn);

            TextView petsValueTextView = (TextView) rootView.findViewById(R.id.pets_value);
            setTextAndStyleForTextView(petsValueTextView, servicePoint.pet);

            View poolItemView = rootView.findViewById(R.id.pool_item);
            poolItemView.setVisibility(View.GONE); // hide for hotels
        } else {
            // Points matching none of the rules show no amenity section, but the overnight and
            // truck parking rows below still appear.
            truckStopsSectionView.setVisibility(View.GONE);
            hotelsSectionView.setVisibility(View.GONE);
            weighStationsSectionView.setVisibility(View.GONE);
        }

        // These two rows are filled for every type of point.
        TextView overnightParkingTextView = (TextView) rootView.findViewById(R.id.overnight_parking_value);
        setTextAndStyleForTextView(overnightParkingTextView, servicePoint.opr);

        TextView truckParkingSpotsTextView = (TextView) rootView.findViewById(R.id.truck_parking_spots_value);
        setTextAndStyleForTextView(truckParkingSpotsTextView, servicePoint.trk);

        View addressItemView = rootView.findViewById(R.id.address_item);
        if (servicePoint.adr != null && servicePoint.adr.length() > 0) {
            addressItemView.setVisibility(View.VISIBLE);
            // Unicode replacement characters (U+FFFD) are stripped before display.
            String address = servicePoint.adr.replaceAll("\ufffd", "");
            TextView addressTextView = (TextView) rootView.findViewById(R.id.address_value);
            addressTextView.setText(address);
        } else {
            addressItemView.setVisibility(View.GONE);
        }

        View highWayItemView = rootView.findViewById(R.id.highway_item);
        if (servicePoint.hwy != null && servicePoint.hwy.length() > 0 && !servicePoint.hwy.equals("0")) {
            highWayItemView.setVisibility(View.VISIBLE);
            TextView highWayValueTextView = (TextView) rootView.findViewById(R.id.highway_value);
            String highway = servicePoint.hwy;
            // The exit is appended only when ext is non-empty: hwy "A1" with ext "7" shows "A1,
            // exit: 7". ext must be non-null whenever hwy passes the check above.
            if (servicePoint.ext.length() > 0) {
                highway += ", exit: " + servicePoint.ext;
            }
            highWayValueTextView.setText(highway);
        } else {
            highWayItemView.setVisibility(View.GONE);
        }

        View latitudeItemView = rootView.findViewById(R.id.latitude_item);
        View longitudeItemView = rootView.findViewById(R.id.longitude_item);
        // The two coordinate rows show or hide together, depending on whether latLng is set.
        if (servicePoint.latLng != null) {
            latitudeItemView.setVisibility(View.VISIBLE);
            longitudeItemView.setVisibility(View.VISIBLE);
            TextView latitudeValueTextView = (TextView) rootView.findViewById(R.id.latitude_value);
            latitudeValueTextView.setText(String.valueOf(servicePoint.latLng.latitude));
            TextView longitudeValueTextView = (TextView) rootView.findViewById(R.id.longitude_value);
            longitudeValueTextView.setText(String.valueOf(servicePoint.latLng.longitude));
        } else {
            latitudeItemView.setVisibility(View.GONE);
            longitudeItemView.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Int overload: 0 becomes the localized "no" text in grey normal type. Any other value is
     * shown as its number, so 12 shows "12" in green bold.
     */
    private void setTextAndStyleForTextView(TextView textView, int value) {
        setTextAndStyleForTextView(textView, value == 0 ? getString(R.string.no) : String.valueOf(value));
    }

    /**
     * Boolean overload: true and false map to the localized yes and no strings, which then get the
     * matching style.
     */
    private void setTextAndStyleForTextView(TextView textView, boolean value) {
        setTextAndStyleForTextView(textView, value ? getString(R.string.yes) : getString(R.string.no));
    }

    private void setTextAndStyleForTextView(TextView textView, String value) {
        Resources r = getResources();
        // Styling depends on equality with the localized "no" string, so any other text, including
        // an empty string, gets the green bold style. value must be non-null.
        if (value.equals(getString(R.string.no))) {
            textView.setTextColor(r.getColor(R.color.grey_medium));
            textView.setTypeface(Typeface.DEFAULT);
        } else {
            textView.setTextColor(r.getColor(R.color.green_light));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        textView.setText(value);
    }

    @Override
    public void onPositiveClick(int position) {
        // The spinner goes up first so the old text is hidden while saving. The new status is
        // written into servicePoint.status before the save, so the redraw reads the chosen value.
        prepareToUpdateStatusTextView();
        servicePoint.status.setStatus(position);
        // The callback redraws whether or not the save failed; either way the local object still
        // holds the chosen status.
        servicePoint.status.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                updateStatusTextView();
            }
        });
        // The history entry is added right away, without waiting for the save to finish.
        StatusHistory.addToHistory(servicePoint.status);
    }

    /**
     * Hides both the text and the icon and shows the spinner. updateStatusTextView undoes this,
     * except that the icon stays hidden for status -1.
     */
    private void prepareToUpdateStatusTextView() {
        statusValueTextView.setVisibility(View.GONE);
        statusValueImageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void updateStatusTextView() {
        String status = null;
        Date date = null;
        // Resources come from the application context. It stays usable if a background callback
        // arrives after the fragment has left its activity, when getResources would throw.
        Resources r = TruckerPathApplication.getAppContext().getResources();
        // Only -1, 0 and 1 are handled. -1 sets no date, so its text gets no age suffix.
        switch (servicePoint.status.getStatus()) {
            case -1:
                status = r.getString(R.string.weigh_station_status_undefined);
                statusValueTextView.setTextColor(r.getColor(R.color.action_bar_dark));
                statusValueImageView.setVisibility(View.GONE);
                break;
            case 0:
                status = r.getString(R.string.weigh_station_status_closed);
                date = servicePoint.status.getUpdatedAt();
                statusValueTextView.setTextColor(r.getColor(android.R.color.holo_red_light));
                statusValueImageView.setImageDrawable(r.getDrawable(R.drawable.ic_closed));
                statusValueImageView.setVisibility(View.VISIBLE);
                break;
            case 1:
                status = r.getString(R.string.weigh_station_status_open);
                date = servicePoint.status.getUpdatedAt();
                statusValueTextView.setTextColor(r.getColor(R.color.green_light));
                statusValueImageView.setImageDrawable(r.getDrawable(R.drawable.ic_open));
                statusValueImageView.setVisibility(View.VISIBLE);
                break;
        }
        if (date != null) {
            status += ", ";
            // Age is the whole minutes since the last update, cut down by integer division into
            // hours, days and 365-day years; the largest unit that reaches 1 is used. For example,
            // 4620 minutes gives hours 77, days 3 and years 0, so the text ends "3 day(s) ago.";
            // anything under a minute reads "just now.".
            long minutes = (System.currentTimeMillis() - date.getTime()) / 1000 / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            long years = days / 365;
            if (minutes < 1) {
                status += "just now.";
            } else if (hours < 1) {
                status += minutes + " minute(s) ago.";
            } else if (days < 1) {
                status += hours + " hour(s) ago.";
            } else if (years < 1) {
                status += days + " day(s) ago.";
            } else {
                status += years + " year(s) ago.";
            }
        }
        // The text is set and shown, and the spinner hidden, only after the color, icon and string
        // are final.
        statusValueTextView.setText(status);
        statusValueTextView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
}
