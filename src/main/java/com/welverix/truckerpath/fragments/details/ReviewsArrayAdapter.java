/*
 * Binds each review in a list shared with its fragment to one row showing its stars, its text and
 * how long ago it was last updated. The base adapter gets no items, so getCount and getView read
 * the held list, and the fragment refreshes rows by refilling that list.
 */
package com.welverix.truckerpath.fragments.details;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.Review;
import com.welverix.truckerpath.utils.view.SimpleRatingBar;

import java.util.List;

public class ReviewsArrayAdapter extends ArrayAdapter<Review>{
    private List<Review> reviews;
    private int resource;

    public ReviewsArrayAdapter(Context context, int resource, List<Review> reviews) {
        super(context, resource);
        this.reviews = reviews;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows are reused, so every view below is set on each call, including empty date
        // text when there is no timestamp.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(resource, parent, false);
        }

        Review review = reviews.get(position);

        SimpleRatingBar ratingBar = (SimpleRatingBar) v.findViewById(R.id.review_rating_bar);
        ratingBar.setRating(review.getRating());

        TextView textView = (TextView) v.findViewById(R.id.review_body_text_view);
        textView.setText(review.getText());

        TextView dateTextView = (TextView) v.findViewById(R.id.review_date_text_view);
        if (review.getUpdatedAt() != null) {
            String dateFromReview = "";
            // Integer division truncates at each step, and the largest unit that reaches one is
            // shown. 90 minutes gives hours 1 and days 0, so the row reads "1 hour(s) ago."; 400
            // days reads "1 year(s) ago.". A timestamp ahead of the device clock gives negative
            // minutes and reads "just now.".
            long lengthInMinutes = (System.currentTimeMillis() - review.getUpdatedAt().getTime()) / 1000 / 60;
            long lengthInHours = lengthInMinutes / 60;
            long lengthInDays = lengthInHours / 24;
            long lengthInYears = lengthInDays / 365;
            if (lengthInMinutes < 1) {
                dateFromReview += "just now.";
            }
            else if (lengthInHours < 1) {
                dateFromReview += lengthInMinutes + " minute(s) ago.";
            }
            else if (lengthInDays < 1) {
                dateFromReview += lengthInHours + " hour(s) ago.";
            }
            else if (lengthInYears < 1) {
                dateFromReview += lengthInDays + " day(s) ago.";
            }
            else {
                dateFromReview += lengthInYears + " year(s) ago.";
            }
            dateTextView.setText(dateFromReview);
        } else {
            dateTextView.setText("");
        }
        return v;
    }

    @Override
    public int getCount() {
        // The row count comes straight from the shared list, so rows change only after the
        // fragment refills it and notifies.
        return reviews.size();
    }
}
