/*
 * Runs one Directions request off the main thread and turns the first route's overview polyline
 * into a list of LatLng. doInBackground builds the query from origin, destination and the API key
 * string, parses the JSON into the nested mapping classes and decodes the points with
 * decodePolyline; any failure becomes null. onPostExecute then hands the list or null to the
 * delegate on the main thread. As an AsyncTask, each instance can be executed only once.
 */
package com.welverix.truckerpath.fragments.tripplanner;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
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
import com.welverix.truckerpath.application.TruckerPathApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a driving route between two places from the Directions service and hands its points to
 * the delegate on the main thread, or null when there is no route or the request failed. Each end
 * is a place name or "lat,lng".
 */
public class DirectionsFetcher extends AsyncTask<Void, Void, List<LatLng>> {
    public interface DirectionsFetcherDelegate {
        void onDirectionsLoaded(List<LatLng> polylines);
    }

    //region Constants
    // Relative to R.string.google_maps_api_url.
    private static final String DIRECTIONS_URL = "directions/json";

    private static final String KEY = "key";
    private static final String ORIGIN = "origin";
    private static final String DESTINATION = "destination";
    private static final String SENSOR = "sensor";
    //endregion

    //region HTTP Services
    private static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();
    //endregion

    private String origin;
    private String destination;
    private DirectionsFetcherDelegate delegate;

    public DirectionsFetcher(String origin, String destination, DirectionsFetcherDelegate delegate) {
        this.origin = origin;
        this.destination = destination;
        this.delegate = delegate;
    }

    @Override
    protected List<LatLng> doInBackground(Void... voids) {
        try {
            Context context = TruckerPathApplication.getAppContext();
            HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.setParser(new JsonObjectParser(JSON_FACTORY));
                }
            });
            GenericUrl url = new GenericUrl(context.getString(R.string.google_maps_api_url) + DIRECTIONS_URL);
            url.put(ORIGIN, origin);
            url.put(DESTINATION, destination);
            // Each url.put becomes a query parameter with its value written as text, e.g.
            // sensor=false.
            url.put(SENSOR, false);
            url.put(KEY, context.getString(R.string.places_api_key));
            // parseAs fills only the fields marked with @Key, and the rest of the response is not
            // kept. A route without overview_polyline throws below and, like any other failure,
            // ends as null.
            DirectionsResult directionsResult = requestFactory.buildGetRequest(url).execute().parseAs(DirectionsResult.class);
            // A status other than OK comes with no routes.
            if (directionsResult.routes != null && directionsResult.routes.size() > 0) {
                return decodePolyline(directionsResult.routes.get(0).overviewPolyline.points);
            }
        } catch (Exception e) {
            // Every exception, whether from the network, the parsing or a missing field, ends
            // here, and the method returns null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<LatLng> polylines) {
        // Runs on the main thread. delegate must not be null, and it gets null when there is no
        // route.
        delegate.onDirectionsLoaded(polylines);
    }

    /**
     * Decodes Google's encoded polyline format: each coordinate is a difference to the previous
     * one, in 1e-5 degrees, sent as 5-bit chunks with the sign in the lowest bit.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0;
        int latitude = 0;
        int longitude = 0;
        // Each pass reads one point, made of two values, and adds it, so the input must end after
        // a complete pair.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int result = 0;
                int shift = 0;
                int chunk;
                do {
                    // Each character carries an offset of 63; once that is subtracted, the low 5
                    // bits hold data and the 0x20 bit marks that another chunk follows.
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // Undoes the sign folding: an even result is a positive value shifted left once,
                // and an odd one is a negative value. E.g. result 4 gives 2, and result 5 gives
                // ~2, which is -3.
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            latitude += delta[0];
            longitude += delta[1];
            // The running totals are in 1e-5 degrees, so 3850000 becomes 38.5.
            points.add(new LatLng(latitude / 1e5, longitude / 1e5));
        }
        return points;
    }

    //region Nested - Network Mapping Objects
    public static class DirectionsResult {
        @Key("routes")
        public List<Route> routes;
    }

    public static class Route {
        @Key("overview_polyline")
        public OverviewPolyline overviewPolyline;
    }

    public static class OverviewPolyline {
        @Key("points")
        public String points;
    }
    //endregion
}
