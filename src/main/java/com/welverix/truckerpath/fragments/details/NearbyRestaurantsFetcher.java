/*
 * Fetches food places around a service point from the Google Places nearby-search service on a
 * background thread and hands them, nearest first, to a delegate on the main thread.
 * doInBackground builds the GET request, parses the JSON body into the nested mapping classes
 * below and sorts the list with RestaurantsComparator; onPostExecute passes the result on. A
 * failure gives an empty list, so the delegate always receives a non-null list.
 */
package com.welverix.truckerpath.fragments.details;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NearbyRestaurantsFetcher extends AsyncTask<Void, Integer, List<NearbyRestaurantsFetcher.Restaurant>> {
    public interface NearbyRestaurantsFetcherDelegate {
        public void onRestaurantsLoaded(List<NearbyRestaurantsFetcher.Restaurant> restaurants);
    }

    //region Constants
    // Relative to R.string.google_maps_api_url.
    private static final String NEARBY_SEARCH_URL = "place/nearbysearch/json";

    /**
     * Query parameter names sent with the request; each value is put on the URL in doInBackground.
     */
    private static final String KEY = "key";
    private static final String LOCATION = "location";
    private static final String RADIUS = "radius";
    private static final String SENSOR = "sensor";
    private static final String TYPES = "types";

    private static final String FOOD = "food";
    //endregion

    //region HTTP Services
    private static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    /**
     * The transport and the JSON factory are static, so every fetcher instance shares them.
     */
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();
    //endregion

    //region Fields
    private Context context;
    private ServicePoint servicePoint;
    /**
     * The search radius is passed unchanged as the radius query parameter.
     */
    private int radius;
    private NearbyRestaurantsFetcherDelegate delegate;
    //endregion

    //region Constructors
    public NearbyRestaurantsFetcher(Context context, ServicePoint servicePoint, int radius, NearbyRestaurantsFetcherDelegate delegate) {
        this.context = context;
        this.servicePoint = servicePoint;
        this.radius = radius;
        this.delegate = delegate;
    }
    //endregion

    //region AsyncTask
    @Override
    protected List<Restaurant> doInBackground(Void... voids) {
        List<Restaurant> result = null;
        try {
            // Each request gets a JSON parser, so parseAs below can map the response body onto
            // RestaurantsResult.
            HttpRequestFactory requestFactory
                    = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.setParser(new JsonObjectParser(JSON_FACTORY));
                }
            });
            // The base URL and the path are joined by plain concatenation, so the base URL
            // resource must end with a slash.
            GenericUrl url = new GenericUrl(context.getString(R.string.google_maps_api_url) + NEARBY_SEARCH_URL);
            // Sent as latitude and longitude joined by a comma; for example, 40.5 and -74.2 become
            // "40.5,-74.2".
            String locationLatLng = servicePoint.latLng.latitude + "," + servicePoint.latLng.longitude;
            url.put(LOCATION, locationLatLng);
            url.put(RADIUS, radius);
            url.put(TYPES, FOOD);
            url.put(SENSOR, false);
            url.put(KEY, context.getString(R.string.places_api_key));
            HttpRequest request = requestFactory.buildGetRequest(url);
            HttpResponse httpResponse = request.execute();
            RestaurantsResult restaurantsResult = httpResponse.parseAs(RestaurantsResult.class);
            // results stays null when the body has no results array, and the null check below then
            // yields an empty list.
            result = restaurantsResult.results;
        } catch (Exception e) {
            // Network, HTTP status and parse errors all land here; they are only printed, and
            // result stays null.
            e.printStackTrace();
        }

        // Sorting runs here on the background thread, so the delegate receives the list already
        // ordered.
        if (result != null) {
            //sort by distance
            Collections.sort(result,
                    new RestaurantsComparator(GoogleMapUtils.convertLatLngToLocation(servicePoint.latLng)));
        } else {
            result = new ArrayList<Restaurant>();
        }

        return result;
    }

    @Override
    protected void onPostExecute(List<Restaurant> restaurants) {
        super.onPostExecute(restaurants);
        // Runs on the main thread, so the delegate may touch views.
        delegate.onRestaurantsLoaded(restaurants);
    }
    //endregion

    //region Nested - Comparator
    public class RestaurantsComparator implements Comparator<Restaurant> {
        private android.location.Location origin;

        public RestaurantsComparator(android.location.Location origin) {
            this.origin = origin;
        }

        @Override
        public int compare(Restaurant lhs, Restaurant rhs) {
            float lhsDistance = distanceToOrigin(lhs);
            float rhsDistance = distanceToOrigin(rhs);

            // Orders by ascending distance in meters from the origin; equal distances compare as
            // 0.
            return lhsDistance < rhsDistance ? -1
                    : (lhsDistance == rhsDistance ? 0 : 1);
        }

        private float distanceToOrigin(Restaurant restaurant) {
            // A new Location is built for each side of every comparison, so each compare computes
            // two distances.
            LatLng latLng = new LatLng(restaurant.geometry.location.latitude, restaurant.geometry.location.longitude);
            android.location.Location pLocation = GoogleMapUtils.convertLatLngToLocation(latLng);
            return origin.distanceTo(pLocation);
        }
    }
    //endregion

    //region Nested - Network Mapping Objects
    public static class RestaurantsResult {
        @Key("results")
        public List<Restaurant> results;
    }

    public static class Restaurant {
        /**
         * Fields absent from the JSON keep their Java defaults: openingHours and geometry stay
         * null and rating stays 0.
         */
        @Key("opening_hours")
        public OpeningHours openingHours;

        @Key("geometry")
        public Geometry geometry;

        @Key("name")
        public String name;

        @Key("rating")
        public float rating;
    }

    public static class Geometry {
        @Key("location")
        public Location location;
    }

    public static class Location {
        @Key("lat")
        public double latitude;

        @Key("lng")
        public double longitude;
    }

    public static class OpeningHours {
        @Key("open_now")
        public boolean openNow;
    }

    //endregion
}
