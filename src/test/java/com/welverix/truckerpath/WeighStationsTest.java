/*
 * Drives the weigh station map, list, Details and history screens against the shared Parse server
 * and compares what they show with rows read back through ParseQuery. Each test sets server rows,
 * opens a screen, then polls with waitFor, since loads finish in the background. The history test
 * also rebuilds the expected weekday-by-period chart from the server's StatusHistory rows. It then
 * puts the screen through restart, refresh, pause and recreation to check it still holds one cell
 * per day.
 */
package com.welverix.truckerpath;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapDriver;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.welverix.truckerpath.base.BaseMapFragment;
import com.welverix.truckerpath.base.MainActivity;
import com.welverix.truckerpath.fragments.details.DetailsActivity;
import com.welverix.truckerpath.fragments.details.DetailsSectionFragment;
import com.welverix.truckerpath.fragments.details.HistoryStatusActivity;
import com.welverix.truckerpath.parseservice.StatusTimePeriod;
import com.welverix.truckerpath.parseservice.StatusWeekday;
import com.welverix.truckerpath.utils.view.HistogramView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Weigh stations with their server status on the map and in the list, changing
 * a station's status from Details, and its status history. Only stations 3 (Hampton) and 4 (Alda)
 * are changed on the shared server.
 */
public class WeighStationsTest extends DetailsTestBase {

    private static final String HAMPTON = "Hampton Weigh Station";
    private static final String ALDA = "Alda Weigh Station";

    @Test
    public void weighStationsRowPinsNearbyStationsWithServerStatusAndListsThem() throws Exception {
        // Hampton gets the status otherStatus(3) gives and Alda the other one, since 1 - s swaps 0
        // and 1. The two pins must then differ, so a pin taken from the wrong station fails.
        int hampton = otherStatus(3);
        arrangeStatus(3, hampton);
        arrangeStatus(4, 1 - hampton);
        MainActivity activity = startApp();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // The click at position 3 must end at the fragment tagged WEIGHT_STATIONS_ITEM_TAG looked
        // up below.
        shadowOf(drawer).performItemClick(3);
        idle();
        // Between Hampton (17 km) and Alda (29 km), farther than 10 km from both.
        fix(40.82, -98.10);

        Fragment tabs = activity.getSupportFragmentManager().findFragmentByTag("WEIGHT_STATIONS_ITEM_TAG");
        BaseMapFragment mapTab = (BaseMapFragment) tabs.getChildFragmentManager().findFragmentByTag("MAP_FRAGMENT_TAG");
        final GoogleMap map = mapTab.getMap();
        // Polled until each marker, found by title, carries the pin for its own status.
        waitFor("both stations pinned with their status", () ->
                pin(MapDriver.markerTitled(map, HAMPTON)) == statusPin(hampton)
                        && pin(MapDriver.markerTitled(map, ALDA)) == statusPin(1 - hampton));

        ((FragmentTabHost) tabs.getView()).setCurrentTab(0);
        idle();
        ListView list = tabs.getChildFragmentManager().findFragmentByTag("LIST_FRAGMENT_TAG").getView()
                .findViewById(R.id.list_view);
        waitFor("both stations listed", () -> list.getAdapter().getCount() == 2);
        List<View> rows = rows(list);
        assertEquals(HAMPTON, text(rows.get(0), R.id.place_title_text_view));
        assertEquals(ALDA, text(rows.get(1), R.id.place_title_text_view));
        assertEquals(statusPin(hampton), icon(rows.get(0)));
        assertEquals(statusPin(1 - hampton), icon(rows.get(1)));
    }

    @Test
    public void statusButtonSavesTheChosenStatusWithAHistoryRow() throws Exception {
        int chosen = otherStatus(4);
        // History rows created earlier than this fail the final check; the 1000 ms margin admits a
        // row stamped up to a second before this line.
        long start = System.currentTimeMillis() - 1000;
        DetailsActivity details = openDetails(4);
        TextView status = (TextView) details.findViewById(R.id.ws_status_value);
        // The button is pressed only after the status view appears, that is once the station's
        // status has loaded.
        waitFor("the station's status", () -> status.getVisibility() == View.VISIBLE);

        details.findViewById(R.id.ws_status_button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Closed sits at index 0 and Open at 1, the same numbers as the server's status, so
        // clicking index chosen picks that status.
        assertEquals(Arrays.asList("Closed", "Open"), Arrays.asList(
                dialog.getListView().getAdapter().getItem(0), dialog.getListView().getAdapter().getItem(1)));
        shadowOf(dialog.getListView()).performItemClick(chosen);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // For example, chosen 1 expects the open string followed by ", just now.".
        String shown = app.getString(chosen == 1 ? R.string.weigh_station_status_open
                : R.string.weigh_station_status_closed) + ", just now.";
        waitFor("the saved status shown", () -> shown.equals(status.getText().toString()) && status.isShown());
        // The status row is read at once, since the screen already showed the save; only the
        // history row is polled.
        assertEquals(chosen, newestRow("WeighStation", 4).getInt("status"));
        waitFor("a history row", () -> {
            ParseObject history = newestRow("StatusHistory", 4);
            return history != null && history.getCreatedAt().getTime() > start && history.getInt("status") == chosen;
        });
    }

    @Test
    public void statusDialogOpenAcrossARecreationStillSavesTheChosenStatus() throws Exception {
        int chosen = otherStatus(4);
        DetailsActivity details = openDetails(4);
        waitFor("the station's status", () -> details.findViewById(R.id.ws_status_value).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.ws_status_button).performClick();
        idle();
        detailsController.recreate(); // as a rotation does
        idle();
        // Taken from the recreated activity by its fragment tag: the restored dialog's choice must
        // still be saved.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) detailsController.get().getSupportFragmentManager()
                .findFragmentByTag(DetailsSectionFragment.CHANGE_STATUS_FRAGMENT_TAG)).getDialog();
        shadowOf(dialog.getListView()).performItemClick(chosen);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the chosen status saved", () -> newestRow("WeighStation", 4).getInt("status") == chosen);
    }

    @Test
    public void stationWithReportsButNoStatusRowShowsItsNewestReport() throws Exception {
        // Gibbon (5), which no other test changes, has history on the server but no status row.
        for (ParseObject row : ParseQuery.getQuery("WeighStation").whereEqualTo("ident", 5).find()) row.delete();
        ParseObject report = ParseObject.create("StatusHistory");
        report.put("ident", 5);
        report.put("status", 0);
        report.save();
        DetailsActivity details = openDetails(5);
        TextView status = (TextView) details.findViewById(R.id.ws_status_value);
        waitFor("the reported status", () -> status.isShown());
        assertEquals(app.getString(R.string.weigh_station_status_closed), status.getText().toString());
    }

    @Test
    public void historyButtonListsNewestFirstAndChartsCountsByWeekdayAndPeriod() throws Exception {
        // The status row says open (1) but a newer report says closed (0); the list's first row
        // must be that report with the closed icon.
        arrangeStatus(4, 1);
        ParseObject report = ParseObject.create("StatusHistory");
        report.put("ident", 4);
        report.put("status", 0);
        report.save();
        DetailsActivity details = openDetails(4);
        waitFor("the station's status", () -> details.findViewById(R.id.ws_status_value).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.history_button).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(HistoryStatusActivity.class.getName(), intent.getComponent().getClassName());
        // As on a device: the history load may finish before the tabs start.
        ActivityController<HistoryStatusActivity> controller = Robolectric.buildActivity(HistoryStatusActivity.class, intent).create();
        HistoryStatusActivity history = controller.get();
        // Waiting before start lets the load finish while no tab exists yet; the tabs started
        // afterwards must still show it.
        waitFor("the history loaded", () -> !history.statuses.isEmpty());
        controller.start().postCreate(null).resume().visible();

        ListView list = (ListView) history.findViewById(R.id.list_view);
        waitFor("the history listed", () -> list.getAdapter().getCount() > 1);
        assertEquals(report.getObjectId(), history.statuses.get(0).getObjectId());
        assertEquals(R.drawable.ic_closed, shadowOf(((ImageView) rows(list).get(0)
                .findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());
        // Newest first by updatedAt; equal times pass.
        for (int i = 1; i < history.statuses.size(); i++) {
            assertFalse(history.statuses.get(i).getUpdatedAt().after(history.statuses.get(i - 1).getUpdatedAt()));
        }

        // Expected chart: the station's history rows counted per weekday and 2-hour period.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("StatusHistory");
        query.whereEqualTo("ident", 4);
        query.orderByDescending("updatedAt");
        query.setLimit(1000);
        // Indexed by Calendar.DAY_OF_WEEK (1 Sunday to 7 Saturday, index 0 unused), by two-hour
        // period (hour 13 gives 6) and by status (0 closed, 1 open). Only the newest 1000 rows
        // count, the query's limit.
        int[][][] expected = new int[8][12][2];
        Calendar calendar = Calendar.getInstance();
        for (ParseObject row : query.find()) {
            calendar.setTime(row.getUpdatedAt());
            expected[calendar.get(Calendar.DAY_OF_WEEK)][calendar.get(Calendar.HOUR_OF_DAY) / 2][row.getInt("status")]++;
        }
        history.getSupportActionBar().getTabAt(1).select();
        idle();
        GridView grid = (GridView) history.findViewById(R.id.grid_view);
        waitFor("the chart", () -> grid.getAdapter().getCount() == 7);
        List<String> days = Arrays.asList("SUNDAYS", "MONDAYS", "TUESDAYS", "WEDNESDAYS", "THURSDAYS", "FRIDAYS", "SATURDAYS");
        for (int d = 0; d < 7; d++) {
            ViewGroup cell = (ViewGroup) grid.getAdapter().getView(d, null, grid);
            // The label names the day: MONDAYS is index 1 in days, so day is 2, Calendar.MONDAY,
            // the index expected uses.
            int day = days.indexOf(text(cell, R.id.weekday_name)) + 1;
            // The weekday name comes first and the 12 period rows after it, hence getChildAt(p +
            // 1).
            assertEquals(13, cell.getChildCount());
            for (int p = 0; p < 12; p++) {
                View item = cell.getChildAt(p + 1);
                // Period p starts at hour 2p; for example, p 6 reads "12:00 -".
                assertEquals(2 * p + ":00 -", text(item, R.id.hours));
                HistogramView bars = item.findViewById(R.id.histogram_view);
                String where = days.get(day - 1) + " " + 2 * p + ":00";
                assertEquals(where + " open", expected[day][p][1], bars.getOpenCount());
                assertEquals(where + " closed", expected[day][p][0], bars.getClosedCount());
            }
        }

        // Back from home, then after a refresh, the chart holds each day once.
        View progress = ((View) grid.getParent()).findViewById(R.id.progress_bar);
        controller.pause().stop().restart().start().resume();
        // A reload that appended days again would leave 14 cells instead of 7.
        waitFor("the chart back", () -> progress.getVisibility() == View.GONE);
        assertEquals(7, grid.getAdapter().getCount());
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitFor("the chart refreshed", () -> progress.getVisibility() == View.GONE);
        assertEquals(7, grid.getAdapter().getCount());

        // Paused without a stop (as under a dialog), then refreshed twice in a row: both tabs
        // follow, and the chart still holds each day once.
        View listProgress = ((View) list.getParent()).findViewById(R.id.progress_bar);
        controller.pause().resume();
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Checked right after the refreshes, while the loads still run: both tabs must show
        // progress although the screen was paused.
        assertEquals(View.VISIBLE, listProgress.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor("both tabs refreshed", () -> listProgress.getVisibility() == View.GONE && progress.getVisibility() == View.GONE);
        // Lets any queued loads land first, so a late load adding days again would show in the
        // count below.
        idleWhileBackgroundWorkEnds(1000);
        assertEquals(7, grid.getAdapter().getCount());

        // Recreated (as on a rotation), the screen lists the history again.
        controller.recreate();
        ListView relisted = (ListView) controller.get().findViewById(R.id.list_view);
        // Compared with the first activity's statuses: the new screen must list as many rows.
        waitFor("the history listed again", () -> relisted.getAdapter().getCount() == history.statuses.size());
    }

    @Test
    public void twoHourPeriodsAreHalfOpenAndCoverTheWholeDay() {
        List<StatusTimePeriod> periods = new StatusWeekday(StatusWeekday.WEEK_DAY_NAMES.MONDAY,
                StatusWeekday.HOUR_INTERVAL.TWO).statusTimePeriods;
        // hour, minute, the one period that holds it
        int[][] times = {{0, 0, 0}, {1, 59, 0}, {2, 0, 1}, {13, 30, 6}, {21, 59, 10}, {22, 0, 11}, {23, 59, 11}};
        Calendar calendar = Calendar.getInstance();
        for (int[] time : times) {
            // Each time must fall in exactly its own period. 2:00 is in period 1, not 0, so a
            // period includes its start and excludes its end, and 23:59 in period 11 shows the
            // last period reaches midnight.
            calendar.set(2026, Calendar.DECEMBER, 14, time[0], time[1], 0);
            Date date = calendar.getTime();
            for (int i = 0; i < periods.size(); i++) {
                assertEquals(time[0] + ":" + time[1] + " in period " + i, i == time[2],
                        periods.get(i).timePeriod.isInPeriod(date));
            }
        }
        // Twelve two-hour periods make up the 24 hours.
        assertEquals(12, periods.size());
    }

    /**
     * The drawable's resource id, compared with statusPin values in the first test.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.place_icon)).getDrawable()).getCreatedFromResId();
    }
}
