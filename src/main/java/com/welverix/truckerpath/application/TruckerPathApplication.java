/*
 * Sets up process-wide services when the app starts. It registers four Parse subclasses, then
 * initializes Parse with an application id, client key and server URL read from string resources.
 * It stores the application context in a static field for getAppContext, then builds the shared
 * location manager and weigh station tracker and starts tracking at once. Other code reaches the
 * tracker, location manager and servicePointForDetails through this instance's public fields.
 */
package com.welverix.truckerpath.application;

import android.app.Application;
import android.content.Context;

import com.parse.Parse;
import com.parse.ParseObject;
import com.welverix.truckerpath.R;
import com.welverix.truckerpath.parseservice.AddedPlace;
import com.welverix.truckerpath.parseservice.Review;
import com.welverix.truckerpath.parseservice.ServicePoint;
import com.welverix.truckerpath.parseservice.StatusHistory;
import com.welverix.truckerpath.parseservice.WeightStationStatus;
import com.welverix.truckerpath.utils.location.AppLocationManager;
import com.welverix.truckerpath.weighstationtracker.WeighStationTracker;

public class TruckerPathApplication extends Application {

	public final static String APPTAG = "TruckerPath";

	private static Context context;

	public WeighStationTracker tracker;

	public AppLocationManager appLocationManager;

	public ServicePoint servicePointForDetails;

	public void onCreate() {
		// Parse expects subclasses to be registered before initialize, so these four calls must
		// stay ahead of it.
		ParseObject.registerSubclass(WeightStationStatus.class);
		ParseObject.registerSubclass(Review.class);
		ParseObject.registerSubclass(AddedPlace.class);
		ParseObject.registerSubclass(StatusHistory.class);
		// The server is named explicitly: the three-argument initialize only knows the defunct
		// hosted service.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_id))
				.server(getString(R.string.parse_server_url))
				.build());
		TruckerPathApplication.context = getApplicationContext();

		appLocationManager = new AppLocationManager(getApplicationContext());
		tracker = new WeighStationTracker(getApplicationContext());
		tracker.startTracking();
	}

	/**
	 * Returns null if called before onCreate has stored the context.
	 */
	public static Context getAppContext() {
		return TruckerPathApplication.context;
	}
}
