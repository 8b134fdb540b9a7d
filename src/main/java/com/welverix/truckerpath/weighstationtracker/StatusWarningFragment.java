/*
 * Builds a one-button alert listing weigh stations by title and status. onCreateDialog reads the
 * station ids from its arguments and loads the stations from the local points database. It shows
 * their text at once, then starts a status request whose callback rewrites the message if the
 * fragment still has a dialog. getStatusesText builds that text both times.
 */
package com.welverix.truckerpath.weighstationtracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.parse.ParseException;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.base.BaseActivity;
import com.welverix.truckerpath.db.PointsDbHelper;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.parseservice.WeightStationStatus;

import java.util.List;

/**
 * Warns about the weigh stations whose ids come in the arguments under
 * BaseActivity.WEIGH_STATION_IDS, with each station's title and its status from the server.
 */
public class StatusWarningFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Integer> ids = getArguments().getIntegerArrayList(BaseActivity.WEIGH_STATION_IDS);
        final List<ServicePoint> stations = PointsDbHelper.getInstance(getActivity()).getServicePointsByIds(ids);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.status_warning_title));
        builder.setMessage(getStatusesText(stations));
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton(getString(R.string.dialog_ok_button), null);

        // Until the statuses arrive every station shows as not known.
        WeightStationStatus.loadStatusesForStations(stations, new WeightStationStatus.WeightStationStatusesCallback() {
            @Override
            public void done(List<? extends ServicePoint> loadedStations, ParseException e) {
                // getDialog() returns null once the fragment's dialog is gone, so a late reply
                // then changes nothing.
                AlertDialog dialog = (AlertDialog) getDialog();
                if (dialog != null) {
                    dialog.setMessage(getStatusesText(loadedStations));
                }
            }
        });
        return builder.create();
    }

    /**
     * One line per station, e.g. "I-80 Seward Weigh Station EB: Open". Application resources are
     * used because this also runs from a network callback, when the fragment may be gone.
     */
    private static String getStatusesText(List<? extends ServicePoint> stations) {
        Resources r = TruckerPathApplication.getAppContext().getResources();
        StringBuilder builder = new StringBuilder();
        for (ServicePoint station : stations) {
            String status;
            // 0 and 1 are the only codes with their own text; any other code reads as undefined.
            switch (station.status.getStatus()) {
                case 0:
                    status = r.getString(R.string.weigh_station_status_closed);
                    break;
                case 1:
                    status = r.getString(R.string.weigh_station_status_open);
                    break;
                default:
                    status = r.getString(R.string.weigh_station_status_undefined);
                    break;
            }
            // A newline goes before every station except the first, so the text has no trailing
            // line break, and an empty list gives an empty message.
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(station.title).append(": ").append(status);
        }
        return builder.toString();
    }
}
