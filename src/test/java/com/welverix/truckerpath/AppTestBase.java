/*
 * Base of every app test: before each test it grants the install-time permissions and turns on
 * GPS, and after each test it resets Parse and the GeofenceStorage singleton so that no state
 * carries into the next test. Tests then drive the paused main looper themselves. idle() runs what
 * is due now, fix() advances the clock and then posts a location, and
 * idleWhileBackgroundWorkEnds() and waitFor() alternate idling with real sleeps, so that
 * background threads can post results back to the main thread. startApp() stores the controller
 * for later lifecycle steps.
 */
package com.welverix.truckerpath;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.parse.Parse;
import com.parse.ParseTestReset;
import com.welverix.truckerpath.base.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric the way a device would: permissions granted at install, GPS on,
 * fixes given by the test. The looper is paused, so tests idle it, and wait with a bounded poll
 * for work done on background threads (AsyncTask, Parse, the web services).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The app's default location, York, NE; the bundled places lie around it. */
    protected static final double YORK_LAT = 40.8300;
    protected static final double YORK_LNG = -97.5950;

    protected Application app;
    /** The launcher activity's controller, for lifecycle steps (leave, recreate). */
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application before any activity starts, so permission checks pass
        // without a runtime prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without this the GPS provider reports as disabled, and simulated fixes would not reach
        // listeners that require it.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void resetLibraries() throws Exception {
        // Puts back the one-second retry delay that serverUnreachable() lowers to 1, so the next
        // test starts with the normal delay.
        ParseTestReset.setRetryDelay(1000);
        ParseTestReset.reset();
        // The warned-about stations live in a singleton that would outlive this test's prefs.
        dropGeofenceStorage();
    }

    /** Drops the GeofenceStorage singleton, as a new process would. */
    protected static void dropGeofenceStorage() throws Exception {
        // The field is private to another class, hence reflection; clearing the static reference
        // leaves no instance, or its held stations, for the next test to reuse.
        Field instance = Class.forName("com.welverix.truckerpath.weighstationtracker.GeofenceStorage").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Points Parse at a port nothing listens on, with retries that fail fast. */
    protected void serverUnreachable() {
        ParseTestReset.setRetryDelay(1);
        // Reset comes before initialize, because Parse is already set up by the application and
        // would otherwise keep its first server.
        ParseTestReset.reset();
        Parse.initialize(new Parse.Configuration.Builder(app).applicationId(app.getString(R.string.parse_application_id))
                .clientKey(app.getString(R.string.parse_client_id)).server("http://127.0.0.1:9/parse/").build());
    }

    protected LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A GPS fix, as the device would report it, two seconds after the last: listeners take at
     * most one fix a second, judged by its elapsed-time stamp.
     */
    protected void fix(double latitude, double longitude) {
        // Advancing the paused clock by two seconds makes this fix's elapsed stamp at least two
        // seconds later than the last one, clearing the one-fix-a-second limit; with no wait, a
        // second fix in the same test could be dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Both stamps are read after idleFor, so they carry the advanced clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        // Delivery is posted to the main looper, so it is run here before the caller asserts.
        idle();
    }

    protected static void idle() {
        // Runs only tasks due at the current paused time; nothing scheduled later runs and the
        // clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper for about the given time, while background work posts back to it. */
    protected static void idleWhileBackgroundWorkEnds(long millis) throws InterruptedException {
        // Steps of 50 ms: for example, 1000 ms gives 20 rounds. The real sleep lets background
        // threads work, and idle() then runs what they posted.
        for (long waited = 0; waited < millis; waited += 50) {
            idle();
            Thread.sleep(50);
        }
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Deadline on the wall clock, because the looper's clock does not advance while only
        // idle() is called.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            // The looper is idled before each check, so results posted by background threads are
            // applied before the condition is tested.
            if (condition.call()) return;
            // fail throws an AssertionError, which ends the loop; the condition is checked once
            // more after the deadline passes.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Starts the launcher activity named by the manifest. */
    protected MainActivity startApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume; the controller is kept in the field so tests can
        // pause, stop or recreate later.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller.get();
    }
}
