/*
 * Drives the started app with location fixes and checks the warning dialog kept under
 * BaseActivity.STATUS_WARNING_FRAGMENT. It checks which stations the dialog names, that it appears
 * once per visit, and that each station's status matches the server. assertWarning rebuilds the
 * expected text from the points database and a live WeighStation query, and polls until the dialog
 * agrees. ShadowDialog's running count tells a new warning from the one already shown.
 */
package com.welverix.truckerpath;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.base.BaseActivity;
import com.welverix.truckerpath.base.MainActivity;
import com.welverix.truckerpath.db.PointsDbHelper;
import com.welverix.truckerpath.parseservice.ServicePoint;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A fix near a weigh station warns once about it and its twin, with statuses from the server.
 */
public class WeighStationWarningTest extends AppTestBase {

    private MainActivity activity;

    @Test
    public void warnsOnceAboutStationAndTwinAndAgainAfterLeaving() throws Exception {
        activity = startApp();
        fix(40.8150, -97.0180);
        assertWarning(1, 2);
        // The count covers every dialog shown so far, so 1 means a single warning for both
        // stations.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        dismissWarning();

        // Stored in preferences: still warned about with a new GeofenceStorage (a new process).
        dropGeofenceStorage();
        // About 140 m from the first fix and near the same stations, so only the stored record of
        // the earlier warning keeps a second one from appearing.
        fix(40.8160, -97.0170);
        assertNull(warning());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Leaving and coming back must warn again, raising the shown count to 2.
        fix(YORK_LAT, YORK_LNG);
        assertNull(warning());
        fix(40.8150, -97.0180);
        assertWarning(1, 2);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void checkOnResumeWarnsAboutLoneStation() throws Exception {
        // Without the tracker only the activity's own check on resume can warn.
        locationManager().removeUpdates(((TruckerPathApplication) app).tracker);
        activity = startApp();
        fix(40.8325, -97.9010);
        assertWarning(3);
    }

    @Test
    public void nearestStationOnlyWithinRadius() {
        PointsDbHelper db = PointsDbHelper.getInstance(app);
        // Hampton is 3198 m north of the first point and 3242 m of the second.
        assertEquals(Arrays.asList(3L), ids(db.getNearestWeighStationAndTwinInRadius(new LatLng(40.8613, -97.9), 3220.0)));
        // Hampton is 22 m past the 3220 m radius here, so nothing is found; ids needs an empty
        // list, not null.
        assertEquals(Arrays.asList(), ids(db.getNearestWeighStationAndTwinInRadius(new LatLng(40.8617, -97.9), 3220.0)));
        assertEquals(Arrays.asList(2L, 1L), ids(db.getNearestWeighStationAndTwinInRadius(new LatLng(40.8172, -97.0), 3220.0)));
    }

    private static List<Long> ids(List<ServicePoint> stations) {
        List<Long> ids = new ArrayList<>();
        for (ServicePoint station : stations) ids.add(station.id);
        return ids;
    }

    private DialogFragment warning() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BaseActivity.STATUS_WARNING_FRAGMENT);
    }

    private void dismissWarning() {
        ((AlertDialog) warning().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal's fragment removal run before the tag lookup is checked.
        idle();
        assertNull(warning());
    }

    /** One warning shows these stations with their titles and the statuses the server holds. */
    private void assertWarning(Integer... ids) throws Exception {
        // These rows set the line order the message must follow; the size check fails on an id the
        // database lacks.
        List<ServicePoint> stations = PointsDbHelper.getInstance(app).getServicePointsByIds(Arrays.asList(ids));
        assertEquals(ids.length, stations.size());
        TextView message = warning().getDialog().findViewById(android.R.id.message);
        // The server is queried again on each try, so a status still being saved or fetched is
        // compared with its latest value.
        waitFor("statuses from the server", () -> {
            List<ParseObject> statuses = ParseQuery.getQuery("WeighStation").whereContainedIn("ident", Arrays.asList(ids)).find();
            StringBuilder expected = new StringBuilder();
            for (ServicePoint station : stations) {
                String status = "Status not known";
                for (ParseObject s : statuses) {
                    if (s.getInt("ident") == station.id) {
                        // 0 reads Closed, 1 Open, and any other value or a missing row keeps
                        // "Status not known". With station 1 at 1 and no row for 2, the text is
                        // "<title 1>: Open" and "<title 2>: Status not known" on two lines.
                        status = s.getInt("status") == 0 ? "Closed" : s.getInt("status") == 1 ? "Open" : status;
                        break;
                    }
                }
                expected.append(expected.length() > 0 ? "\n" : "").append(station.title).append(": ").append(status);
            }
            return expected.toString().equals(message.getText().toString());
        });
    }
}
