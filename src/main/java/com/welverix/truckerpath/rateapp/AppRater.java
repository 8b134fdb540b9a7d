/*
 * Asks the user to rate the app. checkAndShowRateDialog counts its calls in the default
 * SharedPreferences and shows RateDialog on every tenth call until the rated flag is set. The
 * dialog shows five tappable stars managed by Stars, with the rating starting at 5. Its main
 * button opens the store listing when the rating is 5 and a support email for any lower rating.
 * Pressing that button stores the rated flag for good, while "remind me later" only closes the
 * dialog and leaves the counter running.
 */
package com.welverix.truckerpath.rateapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.welverix.truckerpath.R;

import java.util.ArrayList;
import java.util.List;

public class AppRater {


    /**
     * Set to true only by the dialog's rate button. Once it is true, checkAndShowRateDialog
     * neither counts nor shows anything.
     */
    private static final String ALREADY_RATED_KEY = "ALREADY_RATED_KEY";
    private static final String TIMES_APP_OPEN_SINCE_LAST_SHOWING_KEY = "TIMES_APP_OPEN_SINCE_LAST_SHOWING_KEY";
    /**
     * The count at which the dialog appears, after which the stored count goes back to 0.
     */
    private static final int TIMES_APP_OPEN_BEFORE_SHOW_AGAIN = 10;

    private static final String RATE_DIALOG_TAG = "RATE_DIALOG_TAG";

    public static void checkAndShowRateDialog(ActionBarActivity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean alreadyRated = preferences.getBoolean(ALREADY_RATED_KEY, false);
        if(!alreadyRated) {

            // The first call reads the default 0 and gets 1. Example: calls 1 to 9 store 1 to 9,
            // and the tenth call reaches 10, stores 0 and shows the dialog, so it appears on calls
            // 10, 20, 30 and so on.
            int timesOpenSinceLastShowing = preferences.getInt(TIMES_APP_OPEN_SINCE_LAST_SHOWING_KEY, 0) + 1;

            SharedPreferences.Editor editor = preferences.edit();

            if(timesOpenSinceLastShowing == TIMES_APP_OPEN_BEFORE_SHOW_AGAIN) {
                editor.putInt(TIMES_APP_OPEN_SINCE_LAST_SHOWING_KEY, 0);
                showRateDialog(activity);
            } else {
                editor.putInt(TIMES_APP_OPEN_SINCE_LAST_SHOWING_KEY, timesOpenSinceLastShowing);
            }

            // Both branches change the counter, so one asynchronous apply saves either result.
            editor.apply();
        }
    }

    public static void showRateDialog(ActionBarActivity activity) {
        RateDialog rateDialog = new RateDialog();
        // Not cancelable, so the back key and taps outside do not close it. Only the two buttons
        // dismiss it.
        rateDialog.setCancelable(false);
        rateDialog.show(activity.getSupportFragmentManager(), RATE_DIALOG_TAG);
    }

    /**
     * The market: URI opens the store app. If no activity can handle it, the same package id is
     * opened as a web page instead.
     */
    private static void goToGooglePlay(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Sends an email through ACTION_SENDTO with the subject and body placed in the mailto query.
     * If the package lookup fails, the body reports version code 0.
     */
    public static void goToSupport(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String subject = "Android TruckerPath Feedback";
        int versionCode = 0;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String body = "My app version is 'Android TruckerPathPro " + versionCode + "'";
        intent.setData(Uri.parse("mailto:team@support.example?subject=" + subject + "&body=" + body));
        activity.startActivity(intent);
    }

    /**
     * A DialogFragment whose content comes from onCreateView, while onCreateDialog only adjusts
     * the window.
     */
    public static class RateDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Window features must be requested before the window gets its content, which
            // onCreateView provides later. This removes the title bar.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_dialog_rate_app, container);


            ImageView firstStar = (ImageView) v.findViewById(R.id.star_first_button);
            ImageView secondStar = (ImageView) v.findViewById(R.id.star_second_button);
            ImageView thirdStar = (ImageView) v.findViewById(R.id.star_third_button);
            ImageView fourthStar = (ImageView) v.findViewById(R.id.star_four_button);
            ImageView fifthStar = (ImageView) v.findViewById(R.id.star_fifth_button);

            List<Star> starList = new ArrayList<>();

            starList.add(new Star(firstStar));
            starList.add(new Star(secondStar));
            starList.add(new Star(thirdStar));
            starList.add(new Star(fourthStar));
            starList.add(new Star(fifthStar));

            // The Stars constructor wires each star's click and fills all five stars at once,
            // before any listener is attached.
            final Stars stars = new Stars(starList);

            final Button rateButton = (Button) v.findViewById(R.id.rate_button);
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any rating from 1 to 4 goes to the support email, and only a rating of 5
                    // opens the store.
                    if (stars.rating < 5) {
                        goToSupport(getActivity());
                    } else {
                        goToGooglePlay(getActivity());
                    }
                    // The flag is stored whichever way the user went, so the dialog is never shown
                    // automatically again.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(ALREADY_RATED_KEY, true);
                    editor.apply();

                    RateDialog.this.dismiss();
                }
            });

            Button remindMeLater = (Button) v.findViewById(R.id.remind_me_later_button);
            remindMeLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RateDialog.this.dismiss();
                }
            });

            // Attached after the first setRating(5), so that call does not reach it. The button
            // keeps its layout text until the user taps a star.
            stars.setOnRatingChangedListener(new OnRatingChangedListener() {
                @Override
                public void onRatingChanged(int rating) {
                    if (rating < 5) {
                        rateButton.setText("Send feedback");
                    } else {
                        rateButton.setText("Rate now!");
                    }
                }
            });


            return v;
        }
    }


    private interface OnRatingChangedListener {
        void onRatingChanged(int rating);
    }

    /**
     * Keeps the star views in display order, with the rating as the 1-based number of filled
     * stars.
     */
    private static class Stars {

        private List<Star> stars;
        private OnRatingChangedListener listener;
        /**
         * The starting rating of 5, applied in the constructor so that all stars begin filled.
         */
        private int rating = 5;

        public Stars(List<Star> stars) {
            this.stars = stars;
            for (final Star star : this.stars) {
                star.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // indexOf gives a 0-based position, so tapping the third star sets the
                        // rating to 3.
                        setRating(Stars.this.stars.indexOf(star) + 1);
                    }
                });
            }
            setRating(rating);
        }

        public void setOnRatingChangedListener(OnRatingChangedListener listener) {
            this.listener = listener;
        }

        public void setRating(int rating) {
            this.rating = rating;
            for (int i = 0; i < stars.size(); i++) {
                Star star = stars.get(i);
                // With rating 3, indexes 0 to 2 are filled and 3 and 4 are emptied.
                star.setSelected(i <= rating - 1);
            }

            if (listener != null) {
                listener.onRatingChanged(rating);
            }
        }
    }

    private static class Star {
        private ImageView view;

        public Star(ImageView view) {
            this.view = view;
        }

        /**
         * Each call swaps the drawable and plays a 100 ms scale pulse to 115% around the view's
         * center. setRating calls this for every star, so all five pulse on each tap.
         */
        public void setSelected(boolean selected) {
            int drawableId;
            if (selected) {
                drawableId = R.drawable.img_rate_full_star;
            } else {
                drawableId = R.drawable.img_rate_empty_star;
            }

            view.setImageDrawable(view.getContext().getResources().getDrawable(drawableId));

            Animation animation = new ScaleAnimation(1f, 1.15f, 1f, 1.15f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            animation.setDuration(100);
            view.startAnimation(animation);
        }
    }
}
