/*
 * Helpers for the Details tests. place() reads a place from the bundled database, and
 * openDetails() hands that place to the application and starts DetailsActivity. The Parse helpers
 * read or write rows by ident with blocking calls, so a test has its server state ready before any
 * screen loads. The rest render list rows through their adapters, read text from views, and read a
 * marker's pin through reflection.
 */
package com.welverix.truckerpath;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.db.PointsDbHelper;
import com.welverix.truckerpath.fragments.details.DetailsActivity;
import com.welverix.truckerpath.parseservice.ServicePoint;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Places from the bundled database, weigh-station statuses arranged on the server, Details opened
 * as a list row opens it, and what lists and map markers show.
 */
public abstract class DetailsTestBase extends AppTestBase {

    /** The controller of the Details screen openDetails opened last. */
    protected ActivityController<DetailsActivity> detailsController;

    protected ServicePoint place(int id) {
        // get(0) throws when the id is not in the bundled database, so a test using a wrong id
        // fails at once.
        return PointsDbHelper.getInstance(app).getServicePointsByIds(Collections.singletonList(id)).get(0);
    }

    /** As a list row does: the place goes into the application, then Details starts. */
    protected DetailsActivity openDetails(int id) {
        ((TruckerPathApplication) app).servicePointForDetails = place(id);
        // The place is put on the application before the activity is built, because the intent
        // carries no extras for Details to read.
        detailsController = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(app, DetailsActivity.class)).setup();
        idle();
        return detailsController.get();
    }

    protected static ParseObject newestRow(String className, int ident) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
        query.whereEqualTo("ident", ident);
        // Newest by updatedAt, so a row updated by arrangeStatus counts as the newest, not only a
        // newly created one.
        query.orderByDescending("updatedAt");
        query.setLimit(1);
        List<ParseObject> rows = query.find();
        // Null when the server has no row with that ident.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The status a station does not have now on the server (1, open, when it has none). */
    protected static int otherStatus(int ident) throws ParseException {
        ParseObject row = newestRow("WeighStation", ident);
        // A newest row with status 1 gives 0; a status of 0, any other value, or no row at all
        // gives 1.
        return row != null && row.getInt("status") == 1 ? 0 : 1;
    }

    /** Sets a station's status on the server as a report does: in its newest row, or a new one. */
    protected static ParseObject arrangeStatus(int ident, int status) throws ParseException {
        ParseObject row = newestRow("WeighStation", ident);
        // With no row yet, a new one is created with the ident; otherwise the newest row is
        // changed in place.
        if (row == null) {
            row = ParseObject.create("WeighStation");
            row.put("ident", ident);
        }
        row.put("status", status);
        // save() blocks until the server answers, so the status is on the server before the test
        // goes on.
        row.save();
        return row;
    }

    /** A review of a place, saved on the server as the app saves one. */
    protected static void arrangeReview(int ident, String text, int rating) throws ParseException {
        ParseObject review = ParseObject.create("Review");
        review.put("ident", ident);
        review.put("text", text);
        review.put("rating", rating);
        review.save();
    }

    protected static int statusPin(int status) {
        // Only 1 gets the open pin; every other status, 0 included, gets the closed pin.
        return status == 1 ? R.drawable.pin_ws_open : R.drawable.pin_ws_closed;
    }

    /** The rows a list shows, each rendered by the list's adapter. */
    protected static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new view for each row; the views are
            // not attached to the list.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Index of the first row whose view id shows the text, or -1. */
    protected static int rowWith(ListView list, int id, String text) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Rows are rendered anew on each call, so a list that has just changed is read in its
            // current state.
            if (text.equals(text(rows.get(i), id))) return i;
        }
        return -1;
    }

    /** The drawable a marker is drawn with (MapDriver does not tell it). */
    protected static int pin(Marker marker) throws Exception {
        // 0 stands for no marker, and it matches no drawable id.
        if (marker == null) return 0;
        // The path is marker, then its options, then the icon, then the icon's resourceId, read
        // through three levels of private fields.
        return (Integer) field(field(field(marker, "options"), "icon"), "resourceId");
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, so each
        // field must be declared where it is read.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
