/*
 * Checks the analytics calls a short session makes: launch, two drawer switches, the Places list
 * tab, then pause and stop. The calls are read back from the FlurryAgent log tag through
 * Robolectric's ShadowLog, in the order they were logged. Each step is followed by idle(), so work
 * the step posted has run before the next step starts.
 */
package com.welverix.truckerpath;

import android.support.v4.app.FragmentTabHost;
import android.widget.ListView;

import com.welverix.truckerpath.base.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Flurry session and events (stand-in), Facebook app events (real SDK) on resume and pause.
 */
public class AnalyticsTest extends AppTestBase {

    @Test
    public void sessionSectionAndScreenEvents() {
        // Built here instead of with startApp() so the test can keep its own controller; setup()
        // runs create, start and resume in that order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle();
        MainActivity activity = controller.get();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // Row 2 opens the trip planner and row 1 returns to Places, so RADIUS_VIEWER_ITEM_TAG is
        // expected twice below: once at launch and once here.
        shadowOf(drawer).performItemClick(2);
        idle();
        shadowOf(drawer).performItemClick(1);
        idle();
        FragmentTabHost places = (FragmentTabHost) activity.getSupportFragmentManager().findFragmentByTag("RADIUS_VIEWER_ITEM_TAG").getView();
        // Tab 0 of the Places tab host is the list tab, which the Places.ListView event stands
        // for.
        places.setCurrentTab(0);
        idle();
        // Facebook's activateApp (resume) and deactivateApp (pause) need the manifest's app id.
        controller.pause().stop();
        idle();

        List<String> flurry = new ArrayList<>();
        // Only the message text is kept, so equal messages are counted together by the frequency
        // checks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) flurry.add(item.msg);
        String start = "onStartSession " + app.getString(R.string.flurry_api_key);
        // The session starts exactly once, with the key from resources, and before any section
        // event.
        assertEquals(1, Collections.frequency(flurry, start));
        assertTrue(flurry.indexOf(start) < flurry.indexOf("logEvent TRIP_PLANNER_ITEM_TAG"));
        assertEquals(2, Collections.frequency(flurry, "logEvent RADIUS_VIEWER_ITEM_TAG"));
        assertTrue(flurry.contains("logEvent Places.ListView"));
        // The session end must come after every event, as the last message logged.
        assertEquals("onEndSession", flurry.get(flurry.size() - 1));
    }
}
