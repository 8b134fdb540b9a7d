/*
 * Reads and appends per-station status history rows in the Parse "StatusHistory" class, both
 * without blocking the caller. Rows are keyed by the station's ident.
 */
package com.welverix.truckerpath.parseservice;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

@ParseClassName("StatusHistory")
public class StatusHistory extends WeightStationStatus {

	/**
	 * Fetches up to 1000 rows whose ident equals the point's id, newest first, and hands the list
	 * or the exception to the callback.
	 */
	public static void loadHistoryForStation(ServicePoint point, final StatusHistoryCallback callback) {
		ParseQuery<WeightStationStatus> parseQuery = ParseQuery.getQuery("StatusHistory");
		parseQuery.whereEqualTo("ident", point.id);
		parseQuery.orderByDescending("updatedAt");
		parseQuery.setLimit(1000);
		parseQuery.findInBackground(new FindCallback<WeightStationStatus>() {

			@Override
			public void done(List<WeightStationStatus> statuses, ParseException e) {
				callback.done(statuses, e);
			}
		});
	}

	public interface StatusHistoryCallback {
		void done(List<WeightStationStatus> statuses, ParseException e);
	}

	/**
	 * Writes a new history row with only ident and status copied from the given status. No
	 * callback is attached, so the outcome of the save is not reported.
	 */
	public static void addToHistory(WeightStationStatus status) {
		ParseObject historyStatus = ParseObject.create("StatusHistory");
		historyStatus.put("ident", status.getIdent());
		historyStatus.put("status", status.getStatus());
		historyStatus.saveInBackground();
	}
}
