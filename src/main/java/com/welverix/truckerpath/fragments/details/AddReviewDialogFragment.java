/*
 * Shows a dialog with a message field and a rating bar preset to 5. When send is pressed, it hands
 * the typed text and the chosen rating to the fragment passed to newInstance, then closes. That
 * fragment must implement AddReviewListener, because it is cast both when it is stored and when it
 * is read back.
 */
package com.welverix.truckerpath.fragments.details;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.welverix.truckerpath.R;

public class AddReviewDialogFragment extends DialogFragment {
    public interface AddReviewListener {
        void onAdd(String message, float rating);
    }

    private AddReviewListener listener;

    public static AddReviewDialogFragment newInstance(AddReviewListener listener) {
        AddReviewDialogFragment fragment = new AddReviewDialogFragment();
        // Kept as the target fragment, which the fragment manager restores after a recreation.
        fragment.setTargetFragment((Fragment) listener, 0);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is read here rather than kept from newInstance, so a dialog rebuilt by the
        // fragment manager still reaches the restored target.
        listener = (AddReviewListener) getTargetFragment();
        View v = inflater.inflate(R.layout.fragment_dialog_add_review, container);
        final EditText editText = (EditText) v.findViewById(R.id.review_message_edit_text);
        final RatingBar ratingBar = (RatingBar) v.findViewById(R.id.review_rating_bar);
        ratingBar.setRating(5);

        Button button = (Button) v.findViewById(R.id.send_review_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAdd(editText.getText().toString(), ratingBar.getRating());
                // The dialog is dismissed only after the listener has returned.
                dismiss();
            }
        });

        getDialog().setTitle(getString(R.string.add_review));
        return v;
    }
}
