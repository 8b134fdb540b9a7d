/*
 * Dialog for entering a trip's origin and destination, where either end can stand for the user's
 * current location instead of typed text. pointForUserLocation records which end, if any, does so.
 * It becomes ORIGIN once the view exists, the two reset buttons set it, and typing into the
 * matching field switches it to NONE. The route button swaps in a latitude,longitude string for
 * that end and passes both ends to the listener. The listener, taken from the target fragment when
 * the dialog is created, also receives cancel and dismiss events.
 */
package com.welverix.truckerpath.fragments.tripplanner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.utils.location.AppLocationManager;
import com.welverix.truckerpath.utils.view.ViewUtils;

public class TripPlannerDialogFragment extends DialogFragment {

    /**
     * Buttons whose selected state mirrors which end uses the user's location.
     */
    private ImageButton originReset;
    private ImageButton destinationReset;
    public enum PointType { ORIGIN, DESTINATION, NONE }
    /**
     * Null until onViewCreated sets ORIGIN. The text watchers and the route button call equals on
     * it, so they depend on that first call having run.
     */
    private PointType pointForUserLocation;
    private TripPlannerListener listener;

    private PlacesAutoCompleteTextView destinationTextView;
    private PlacesAutoCompleteTextView originTextView;

    /**
     * The listener is required: cancel, route and dismiss handling all call it. It is kept as the
     * target fragment, which the fragment manager restores after a recreation.
     */
    public static TripPlannerDialogFragment newInstance(TripPlannerListener listener) {
        TripPlannerDialogFragment f = new TripPlannerDialogFragment();
        // The cast means the listener must be a Fragment; any other type throws ClassCastException
        // here.
        f.setTargetFragment((Fragment) listener, 0);
        return f;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ViewUtils.closeKeyboard(getActivity());
        // Called on every dismissal of this dialog, after the keyboard is closed.
        listener.onDismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back from the target fragment here, so the listener is already set when
        // onCreateView wires up the buttons that call it.
        listener = (TripPlannerListener) getTargetFragment();
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the window's content is set, so it belongs here and
        // not after the view is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_trip_planner_dialog, container);

        originReset = (ImageButton) v.findViewById(R.id.origin_reset);
        originReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPointForUserLocation(PointType.ORIGIN);
            }
        });

        destinationReset = (ImageButton) v.findViewById(R.id.destination_reset);
        destinationReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPointForUserLocation(PointType.DESTINATION);
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        });

        originTextView = (PlacesAutoCompleteTextView) v.findViewById(R.id.origin);
        originTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing into origin while it stands for the user's location means the user chose
                // a typed origin, so the mode drops to NONE. The length check stops the
                // setText("") inside setPointForUserLocation from undoing the mode it is setting.
                if (originTextView.length() != 0 && pointForUserLocation.equals(PointType.ORIGIN)) {
                    setPointForUserLocation(PointType.NONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        originTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean closeKeyBoard = false;

                // Returning true marks the Done action as handled; any other action returns false
                // and keeps the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ViewUtils.closeKeyboard(getActivity());
                    Log.e("TruckerPath", "originTextView.IME_ACTION_DONE");
                    closeKeyBoard = true;
                }
                return closeKeyBoard;
            }
        });

        destinationTextView = (PlacesAutoCompleteTextView) v.findViewById(R.id.destination);
        destinationTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (destinationTextView.length() != 0 && pointForUserLocation.equals(PointType.DESTINATION)) {
                    setPointForUserLocation(PointType.NONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        destinationTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean closeKeyBoard = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ViewUtils.closeKeyboard(getActivity());
                    Log.e("TruckerPath", "destinationTextView.IME_ACTION_DONE");
                    closeKeyBoard = true;
                }
                return closeKeyBoard;
            }
        });

        Button routeButton = (Button) v.findViewById(R.id.route);
        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String origin = originTextView.getText().toString();
                String destination = destinationTextView.getText().toString();


                // In ORIGIN mode with a destination typed, origin becomes a string such as
                // 32.7,-96.8. In ORIGIN mode with an empty destination, control falls to the last
                // branch and the typed texts are sent as they are. Only when both texts are empty
                // does nothing happen.
                if (pointForUserLocation.equals(PointType.ORIGIN) && !destination.isEmpty()) {
                    origin = getLocationString();
                } else if (pointForUserLocation.equals(PointType.DESTINATION) && !origin.isEmpty()) {
                    destination = getLocationString();
                } else {
                    if (origin.isEmpty() && destination.isEmpty()) {
                        return;
                    }
                }

                // Either string may still be empty here, when only one field was filled and no
                // location mode applied.
                listener.onRoute(origin, destination);
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Default on each new view: origin stands for the user's location and focus moves to
        // destination.
        setPointForUserLocation(PointType.ORIGIN);
    }

    /**
     * Sets the mode and updates the UI to match. For ORIGIN or DESTINATION, that end's field is
     * cleared, its hint gets the my-location text appended, its button is selected and focus moves
     * to the other field. NONE leaves text and focus alone, deselects both buttons and restores
     * the plain hints.
     */
    void setPointForUserLocation(PointType type) {
        pointForUserLocation = type;

        // Hints are rebuilt from the plain resources on each call, so the my-location suffix never
        // accumulates.
        String originHint = getString(R.string.trip_planner_dialog_origin);
        String destinationHint = getString(R.string.trip_planner_dialog_destination);
        String myLocation = getString(R.string.trip_planner_dialog_my_location);

        EditText editTextToFocus = null;

        switch (type) {
            case ORIGIN:
                originHint = originHint + myLocation;

                editTextToFocus = destinationTextView;
                // Clearing the text fires the origin watcher, which sees length 0 and leaves the
                // mode alone.
                originTextView.setText("");

                originReset.setSelected(true);
                destinationReset.setSelected(false);

                break;
            case DESTINATION:
                destinationHint = destinationHint + myLocation;

                editTextToFocus = originTextView;
                destinationTextView.setText("");

                destinationReset.setSelected(true);
                originReset.setSelected(false);

                break;
            case NONE:

                break;
        }

        if (editTextToFocus != null) {
            editTextToFocus.requestFocus();
        }

        if (type.equals(PointType.NONE)) {
            destinationReset.setSelected(false);
            originReset.setSelected(false);
        }

        originTextView.setHint(originHint);
        destinationTextView.setHint(destinationHint);
    }

    String getLocationString() {
        AppLocationManager appLocationManager = ((TruckerPathApplication) getActivity().getApplicationContext()).appLocationManager;
        Location location = appLocationManager.getLastLocation();
        // Formats the last known location as latitude,longitude joined by a comma with no space,
        // for example 40.7,-74.0.
        return location.getLatitude() + "," + location.getLongitude();
    }

    /**
     * Implemented by the fragment passed to newInstance.
     */
    public interface TripPlannerListener {
        void onRoute(String origin, String destination);
        void onCancel();
        void onDismiss();
    }
}
