package com.welverix.truckerpath.fragments.details;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.WeightStationStatus;

/**
 * Purpose: Dialog fragment to change weigh station status
 */
public class ChangeStatusDialogFragment extends DialogFragment {
    /**
     * Argument key for the index that is checked when the dialog opens. onCreateDialog reads
     * getArguments() without a null check, so callers must always set a bundle.
     */
    public static final String STATUS_POSITION_TAG = "STATUS_POSITION_TAG";

    /**
     * Factory method to create instance of current view.
     * @return DialogFragment
     */
    public static ChangeStatusDialogFragment newInstance(AlertPositiveListener alertPositiveListener) {
        ChangeStatusDialogFragment fragment = new ChangeStatusDialogFragment();
        // Kept as the target fragment, which the fragment manager restores after a recreation.
        fragment.setTargetFragment((Fragment) alertPositiveListener, 0);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Bundle.getInt returns 0 when the key is absent, so a bundle without it opens with the
        // first entry checked.
        int position = getArguments().getInt(STATUS_POSITION_TAG);
        alertPositiveListener = (AlertPositiveListener) getTargetFragment();

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getString(R.string.weight_station_status_change_title));

        // The checked index is reported back as the position, so the order of
        // WeightStationStatus.statuses must match the status codes the listener stores.
        final String[] statuses = WeightStationStatus.statuses.toArray(new String[WeightStationStatus.statuses.size()]);
        // No item listener is set, so picking an entry only moves the check. Nothing is reported
        // until OK.
        b.setSingleChoiceItems(statuses, position, null);

        b.setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // User clicked OK, so pass the chosen status to the listener
                AlertDialog alert = (AlertDialog) dialog;
                int position = alert.getListView().getCheckedItemPosition();
                alertPositiveListener.onPositiveClick(position);
            }
        });

        // Cancel just closes the dialog without calling the listener.
        b.setNegativeButton(getString(R.string.dialog_cancel_button), null);

        return b.create();
    }

    AlertPositiveListener alertPositiveListener;

    /**
     * Receives the status chosen in this dialog.
     */
    interface AlertPositiveListener {
        /**
         * OnClick Positive
         *
         * @param position - position of chosen status.
         */
        void onPositiveClick(int position);
    }
}
