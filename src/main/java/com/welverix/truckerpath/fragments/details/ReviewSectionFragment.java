/*
 * Lists user reviews for the current service point, newest first, and lets the user add one
 * through a dialog. The review list is created in onCreate and lasts for the fragment's life,
 * while the adapter over it is rebuilt with each view. onResume and every finished add call
 * loadReviews, whose callback sorts the server results and copies them into that list. Both
 * loading and adding check the network first and show an offline message or dialog instead.
 */
package com.welverix.truckerpath.fragments.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.parse.ParseException;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.Review;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.utils.connection.AppConnectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReviewSectionFragment extends Fragment
        implements AddReviewDialogFragment.AddReviewListener {

    /**
     * Tag under which the dialog is registered with the fragment manager.
     */
    private static final String ADD_REVIEW_DIALOG_TAG = "ADD_REVIEW_DIALOG_TAG";

    private List<Review> reviews;
    private ReviewsArrayAdapter adapter;
    private TextView noItemsFoundTextView;
    private ProgressBar progressBar;
    private ServicePoint servicePoint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be DetailsActivity or this cast throws.
        servicePoint = ((DetailsActivity)getActivity()).getServicePoint();
        // Created here rather than in onCreateView so the list outlives view recreation; each new
        // adapter wraps this same instance.
        reviews = new ArrayList<Review>();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            FlurryAgent.logEvent("Details.Reviews");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_details_review, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // Both indicators start hidden, and loadReviews decides which one to show.
        progressBar.setVisibility(View.GONE);

        noItemsFoundTextView = (TextView) rootView.findViewById(R.id.nothing_found_text_view);
        noItemsFoundTextView.setVisibility(View.GONE);

        ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        adapter = new ReviewsArrayAdapter(getActivity(), R.layout.list_item_review, reviews);
        listView.setAdapter(adapter);

        View addReviewButton = rootView.findViewById(R.id.add_review_button);
        addReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddReviewDialog();
            }
        });

        return  rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadReviews();
    }

    public void showAddReviewDialog() {
        FlurryAgent.logEvent("Details.AddReviewButton");
        if (AppConnectionManager.isNetworkAvailable(getActivity())) {
            FragmentManager fm = getFragmentManager();
            // This fragment is passed as the listener, so a submitted review comes back through
            // onAdd.
            AddReviewDialogFragment addReviewDialogFragment = AddReviewDialogFragment.newInstance(this);
            addReviewDialogFragment.show(fm, ADD_REVIEW_DIALOG_TAG);
        }
        else {
            AppConnectionManager.showNoNetworkDialog(getActivity());
        }
    }

    private void loadReviews() {
        if (AppConnectionManager.isNetworkAvailable(getActivity())) {
            progressBar.setVisibility(View.VISIBLE);
            // Tells the list its current rows are no longer valid before the new request starts.
            adapter.notifyDataSetInvalidated();
            Review.loadReviewsForPlace(servicePoint, new Review.LoadReviewsCallback() {
                @Override
                public void done(List<Review> reviews, ParseException e) {
                    // The text is reset on each load because the offline branch may have left "No
                    // internet connection" in the same view.
                    noItemsFoundTextView.setText("No items found");
                    if (reviews.size() == 0) {
                        noItemsFoundTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        noItemsFoundTextView.setVisibility(View.GONE);
                    }

                    // Multiplying compareTo by -1 reverses the natural order. A review updated
                    // later would compare greater; the flip makes it negative, so that review
                    // sorts ahead of the earlier one.
                    Collections.sort(reviews, new Comparator<Review>() {
                        @Override
                        public int compare(Review review, Review review2) {
                            return review.getUpdatedAt().compareTo(review2.getUpdatedAt()) * -1;
                        }
                    });
                    // The results are copied into the field's list instead of replacing it, since
                    // the adapter holds a reference to that list.
                    ReviewSectionFragment.this.reviews.clear();
                    ReviewSectionFragment.this.reviews.addAll(reviews);
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        else {
            progressBar.setVisibility(View.GONE);
            reviews.clear();
            adapter.notifyDataSetChanged();
            noItemsFoundTextView.setText("No internet connection");
            noItemsFoundTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAdd(String text, float rating) {
        // The dialog's float rating is truncated, so 3.5 is stored as 3.
        Review.addReview(text, (int)rating, servicePoint, new Review.AddReviewCallback() {
            @Override
            public void done(ParseException e) {
                // Success is judged only by whether the exception is null. The list is reloaded in
                // both cases so it matches the server.
                Toast.makeText(getActivity(),
                        getString(e == null ? R.string.add_review_done : R.string.add_review_failed),
                        Toast.LENGTH_SHORT)
                        .show();
                loadReviews();
            }
        });
    }
}
