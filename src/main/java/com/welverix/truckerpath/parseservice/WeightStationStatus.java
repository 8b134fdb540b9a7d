/*
 * Maps one row of the server's "WeighStation" class to an integer station ident and an integer
 * status code, and can be passed between Android components through a Parcel. The static loaders
 * query these rows in the background, put each match into the `status` field of the given
 * ServicePoint objects, and then call the caller's callback. loadStatusForStation also runs a
 * StatusHistory load and may replace the status code with a newer history entry.
 * getStatusPinResource turns a status code into the map pin drawable.
 */
package com.welverix.truckerpath.parseservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.welverix.truckerpath.R;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("WeighStation")
public class WeightStationStatus extends ParseObject implements Parcelable {

    /**
     * Receives the same ServicePoint object that was passed in, with its status set if a row was
     * found.
     */
    public interface WeightStationStatusCallback {
        void done(ServicePoint station, ParseException e);
    }

    public interface WeightStationStatusesCallback {
        void done(List<? extends ServicePoint> stations, ParseException e);
    }


    /**
     * The Parse SDK builds subclass instances through this public no-argument constructor, so it
     * must stay.
     */
    public WeightStationStatus() {

    }

    /**
     * Builds an object that exists only in memory, with both fields put but no server id or update
     * date.
     */
    public WeightStationStatus(int ident, int status) {
        setIdent(ident);
        setStatus(status);
    }

    public int getIdent() {
        return this.getInt("ident");
    }

    public void setIdent(int ident) {
        this.put("ident", ident);
    }

    public int getStatus() {
        return this.getInt("status");
    }

    public void setStatus(int status) {
        this.put("status", status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only ident, then status, and the Parcel constructor reads them back in the same
     * order. A copy made from a Parcel therefore carries no server id or updatedAt.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getIdent());
        parcel.writeInt(getStatus());
    }

    public static final Parcelable.Creator<WeightStationStatus> CREATOR = new Parcelable.Creator<WeightStationStatus>() {
        public WeightStationStatus createFromParcel(Parcel in) {
            return new WeightStationStatus(in);
        }

        public WeightStationStatus[] newArray(int size) {
            return new WeightStationStatus[size];
        }
    };

    private WeightStationStatus(Parcel in) {
        setIdent(in.readInt());
        setStatus(in.readInt());
    }

    /**
     * Example: status 0 gives the closed pin and 1 the open pin. Any other code, such as 2, or a
     * null status keeps the generic weigh-station pin.
     */
    public static int getStatusPinResource(WeightStationStatus status) {
        int pinResource = R.drawable.pin_weighstations;
        if (status != null) {
            switch (status.getStatus()) {
                case 0:
                    pinResource = R.drawable.pin_ws_closed;
                    break;
                case 1:
                    pinResource = R.drawable.pin_ws_open;
                    break;
            }
        }
        return pinResource;
    }

    /**
     * Asks for all rows whose ident is in the stations' ids in one query, casting each id to int.
     * Each station gets the first returned row with an equal ident. Stations with no row keep
     * their earlier status, and the callback always runs with the same list and the query's
     * exception.
     */
    public static void loadStatusesForStations(final List<? extends ServicePoint> stations,
                                               final WeightStationStatusesCallback callback) {
        List<Integer> ids = new ArrayList<>();
        for (ServicePoint point : stations) {
            ids.add((int)point.id);
        }
        ParseQuery<WeightStationStatus> query = ParseQuery.getQuery("WeighStation");
        query.whereContainedIn("ident", ids);
        // The server returns 100 rows unless told otherwise.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<WeightStationStatus> () {
            @Override
            public void done(List<WeightStationStatus> statuses, ParseException e) {
                if(e == null) {
                    // Compares every station with every row. With 50 stations and 50 rows that is
                    // up to 2,500 checks, and the break stops at the first match for a station.
                    for (ServicePoint station : stations) {
                        for (WeightStationStatus stationStatus : statuses) {
                            if(station.id == stationStatus.getIdent()) {
                                station.status = stationStatus;
                                break;
                            }
                        }
                    }
                }
                callback.done(stations, e);
            }
        });
    }

    /**
     * Sorting by updatedAt descending with a limit of 1 returns only the newest row for this
     * ident.
     */
    public static void loadStatusForStation(final ServicePoint station,
                                            final WeightStationStatusCallback callback) {
        ParseQuery<WeightStationStatus> query = ParseQuery.getQuery("WeighStation");
        query.whereEqualTo("ident", station.id);
        query.setLimit(1);
        query.orderByDescending("updatedAt");
        query.findInBackground(new FindCallback<WeightStationStatus>() {
            @Override
            public void done(List<WeightStationStatus> statuses, ParseException e) {
                if(e == null) {
                    // An empty result leaves station.status as it was before the call.
                    if(statuses.size() != 0) {
                        station.status = statuses.get(0);
                    }
                }

                // History is loaded even when the first query failed or found nothing. A newer
                // history entry overrides only the status code, and the callback receives the
                // history call's exception. A status never saved on the server has no date, so
                // any history entry is newer.
                StatusHistory.loadHistoryForStation(station, new StatusHistory.StatusHistoryCallback() {
                    @Override
                    public void done(List<WeightStationStatus> statuses, ParseException e) {
                        // The first history entry is taken as the latest one, and only its status
                        // code is copied.
                        if(statuses != null && statuses.size() > 0) {
                            WeightStationStatus lastHistoryStatus = statuses.get(0);
                            if(station.status.getUpdatedAt() == null
                                    || lastHistoryStatus.getUpdatedAt().after(station.status.getUpdatedAt())) {
                                station.status.setStatus(lastHistoryStatus.getStatus());
                            }
                        }
                        callback.done(station, e);
                    }
                });

            }
        });
    }

    /**
     * A status code works as an index into this list: CLOSED sits at index 0 and OPEN at index 1,
     * matching the codes in getStatusPinResource.
     */
    public static final String OPEN = "Open";
    public static final String CLOSED = "Closed";
    public static final List<String> statuses = new ArrayList<String>() {
        {
            add(CLOSED);
            add(OPEN);
        }
    };

    @Override
    public String toString() {
        // Returns the status code as text, for example "1" for an open station.
        return String.valueOf(getStatus());
    }

    /**
     * Two statuses are equal when their idents match and their updatedAt times differ by less than
     * 10 ms. For example, 1000 and 1009 ms count as the same date, but 1000 and 1010 do not. Any
     * other object type goes to ParseObject's equals.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof WeightStationStatus) {
            WeightStationStatus stationStatus = (WeightStationStatus)o;
            long diff = getUpdatedAt().getTime() - stationStatus.getUpdatedAt().getTime();
            boolean isSameDate = Math.abs(diff) < 10;
            return getIdent() == stationStatus.getIdent()
                    && isSameDate;
        }
        return super.equals(o);
    }
}
