/*
 * Parse object for the Review class, with typed getters over its ident, text and rating fields and
 * two static calls that run in the background and report through callbacks. One finds every review
 * whose ident equals the place's id; the other saves a new review.
 */
package com.welverix.truckerpath.parseservice;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A review of a place. It belongs to the place through "ident", the place id, as statuses do.
 */
@ParseClassName("Review")
public class Review extends ParseObject {

    public int getIdent() {
        return getInt("ident");
    }

    public String getText() {
        return getString("text");
    }

    public int getRating() {
        return getInt("rating");
    }

    /**
     * The callback always gets a list, empty when the query failed.
     */
    public static void loadReviewsForPlace(ServicePoint point, final LoadReviewsCallback callback) {
        // Uses the same class name that @ParseClassName gives.
        ParseQuery<Review> parseQuery = ParseQuery.getQuery("Review");
        parseQuery.whereEqualTo("ident", point.id);
        parseQuery.findInBackground(new FindCallback<Review>() {
            @Override
            public void done(List<Review> reviews, ParseException e) {
                // The Parse exception is passed on unchanged, so callers can tell an empty result
                // from a failure by e.
                callback.done(reviews != null ? reviews : new ArrayList<Review>(), e);
            }
        });
    }

    public static void addReview(String text, int rating, ServicePoint point, final AddReviewCallback callback) {
        Review review = new Review();
        // ident is stored as an int, the type that getIdent reads back.
        review.put("ident", (int) point.id);
        review.put("text", text);
        review.put("rating", rating);
        review.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // e is passed straight through, and the saved review is not handed back.
                callback.done(e);
            }
        });
    }

    public interface LoadReviewsCallback {
        void done(List<Review> reviews, ParseException e);
    }

    public interface AddReviewCallback {
        void done(ParseException e);
    }
}
