/*
 * Builds the list of recent activity ("signals") shown for map points by joining two Parse classes
 * with the local points database. Reviews and "WeighStation" status rows are fetched with blocking
 * queries, newest first. Each row is matched to the ServicePoint whose id equals its ident, and
 * rows with no local point are dropped. The combined list can then be sorted by update date or by
 * distance from the user's last known location. A Signal either carries a review, or carries no
 * review and has the status set on its servicePoint.
 */
package com.welverix.truckerpath.parseservice;

import android.content.Context;
import android.location.Location;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.db.PointsDbHelper;
import com.welverix.truckerpath.utils.location.AppLocationManager;
import com.welverix.truckerpath.utils.map.GoogleMapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Signal {
	public ServicePoint servicePoint;
	public Review review;

    /**
     * Review signals come first, then status signals. Each part is empty if its query fails. Both
     * queries run on the calling thread.
     */
    public static List<Signal> getAllSignals(Context context){
        List<Signal> signalsList = new ArrayList<Signal>();
        List<Review> reviews = getAllReviews();
        List<Signal> reviewSignals = convertReviewsToSignals(context, reviews);
        signalsList.addAll(reviewSignals);

        List<WeightStationStatus> statuses = getAllWeighStationStatuses();
        List<Signal> statusSignals = convertWeighStationStatusesToSignals(context, statuses);
        signalsList.addAll(statusSignals);

        return signalsList;
    }

    /**
     * Sorted newest first by getSignalDate.
     */
    public static List<Signal> getByDateSignals(Context context){
        List<Signal> signalList = getAllSignals(context);
        Collections.sort(signalList, new SignalDateComparator());
        return signalList;
    }

    /**
     * A review's date takes priority. Status signals have no review, so their date comes from the
     * attached status. The result is null when neither is present.
     */
    public Date getSignalDate(){
        Date signalDate = null;
        if(review != null){
            signalDate = review.getUpdatedAt();
        }
        else if(servicePoint.status != null){
            signalDate = servicePoint.status.getUpdatedAt();
        }
        return signalDate;
    }

    /**
     * Sorted nearest first from the application's last known location.
     */
    public static List<Signal> getByDistanceSignals(Context context){
        List<Signal> signalList = getAllSignals(context);
        Collections.sort(signalList, new SignalDistanceComparator(context));
        return signalList;
    }

    /**
     * Uses the synchronous find, which blocks until the server answers. The result is null after a
     * ParseException.
     */
    private static List<Review> getAllReviews() {
        ParseQuery<Review> parseQuery = ParseQuery.getQuery("Review");
        parseQuery.orderByDescending("updatedAt");
        // At most 1000 rows are fetched, and because of the ordering these are the most recently
        // updated ones.
        parseQuery.setLimit(1000);
        List<Review> reviews = null;
        try {
            reviews = parseQuery.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return reviews;
    }

    /**
     * All idents are collected first so the database is queried once for the whole batch, not once
     * per review.
     */
    private static List<Signal> convertReviewsToSignals(Context context, List<Review> reviews) {
        List<Signal> signals = new ArrayList<Signal>();
        // the query returns null when it failed
        if(reviews == null){
            return signals;
        }
        PointsDbHelper pointsDbHelper = PointsDbHelper.getInstance(context);
        List<Integer> ids = new ArrayList<Integer>();
        for(Review review : reviews){
            ids.add(review.getIdent());
        }
        // The points are then searched linearly for each review, so the cost grows with reviews
        // times points.
        List<? extends ServicePoint> points = pointsDbHelper.getServicePointsByIds(ids);
        for(Review review : reviews){
            // Reviews whose ident has no local point are left out of the result.
            ServicePoint point = getServicePointForId(points, review.getIdent());
            if(point != null){
                Signal signal = new Signal();
                signal.review = review;
                signal.servicePoint = point;
                signals.add(signal);
            }
        }
        return signals;
    }

    private static List<WeightStationStatus> getAllWeighStationStatuses() {
        ParseQuery<WeightStationStatus> parseQuery = ParseQuery.getQuery("WeighStation");
        parseQuery.orderByDescending("updatedAt");
        parseQuery.setLimit(1000);
        List<WeightStationStatus> statuses = null;
        try {
            statuses = parseQuery.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return statuses;
    }

    /**
     * Follows the same batch lookup as convertReviewsToSignals, but the status is stored on the
     * point rather than in a separate field.
     */
    private static List<Signal> convertWeighStationStatusesToSignals(Context context, List<WeightStationStatus> statuses) {
        List<Signal> signals = new ArrayList<Signal>();
        // the query returns null when it failed
        if(statuses == null){
            return signals;
        }
        PointsDbHelper pointsDbHelper = PointsDbHelper.getInstance(context);
        List<Integer> ids = new ArrayList<Integer>();
        for(WeightStationStatus status : statuses){
            ids.add(status.getIdent());
        }
        List<? extends ServicePoint> points = pointsDbHelper.getServicePointsByIds(ids);
        for(WeightStationStatus status : statuses){
            ServicePoint point = getServicePointForId(points, status.getIdent());
            if(point != null){
                Signal signal = new Signal();
                signal.servicePoint = point;
                // The matched point object itself is changed. If two status rows share an ident,
                // both signals hold the same point, and its status ends up as the last one
                // iterated, which is the oldest under the descending order.
                signal.servicePoint.status = status;
                signals.add(signal);
            }
        }
        return signals;
    }

    /**
     * Compares the long point id with the int ident and returns the first match, or null when none
     * matches.
     */
    private static ServicePoint getServicePointForId(List<? extends ServicePoint> points, int ident) {
        for(ServicePoint point : points){
            if(point.id == ident){
                return point;
            }
        }
        return null;
    }

    /**
     * Ordering used by getByDateSignals.
     */
    static class SignalDateComparator implements Comparator<Signal>{

        @Override
        public int compare(Signal lhs, Signal rhs) {
            // Negating Date.compareTo reverses the natural order, so later dates sort first.
            return -lhs.getSignalDate().compareTo(rhs.getSignalDate());
        }
    }

    /**
     * Ordering used by getByDistanceSignals; smaller straight-line distance in metres sorts first.
     */
    static class SignalDistanceComparator implements Comparator<Signal> {

        private Context context;

        public SignalDistanceComparator(Context context){
            this.context = context;
        }

        @Override
        public int compare(Signal lhs, Signal rhs) {
            // The last location is looked up again on every comparison, from the application
            // object reached through the given context.
            AppLocationManager appLocationManager = ((TruckerPathApplication)context.getApplicationContext()).appLocationManager;
            Location userLocation = appLocationManager.getLastLocation();
            float lhsdist = userLocation.distanceTo(GoogleMapUtils.convertLatLngToLocation(lhs.servicePoint.latLng));
            float rhsdist = userLocation.distanceTo(GoogleMapUtils.convertLatLngToLocation(rhs.servicePoint.latLng));
            return Float.compare(lhsdist, rhsdist);
        }
    }
}
