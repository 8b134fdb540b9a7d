/*
 * Checks that the manifest's launcher intent resolves to MainActivity and that starting it sets up
 * the application's location manager and tracker. It also checks that the screen opens with the
 * Places section visible and titled.
 */
package com.welverix.truckerpath;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.welverix.truckerpath.application.TruckerPathApplication;
import com.welverix.truckerpath.base.MainActivity;
import com.welverix.truckerpath.fragments.radiusviewer.RadiusViewerTabsFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The launcher starts the application and MainActivity, which opens on Places.
 */
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherOpensPlacesMapTab() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name in the manifest is checked first, so a wrong launcher fails here rather
        // than inside startApp().
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = startApp();

        TruckerPathApplication application = (TruckerPathApplication) activity.getApplication();
        assertNotNull(application.appLocationManager);
        assertNotNull(application.tracker);
        // The action bar title follows the visible section, so a Places title means no other
        // section was shown at start.
        assertEquals(app.getString(R.string.drawer_item_places_title), activity.getSupportActionBar().getTitle());
        Fragment places = activity.getSupportFragmentManager().findFragmentByTag("RADIUS_VIEWER_ITEM_TAG");
        assertTrue(places instanceof RadiusViewerTabsFragment);
        // Being added is not enough; isVisible() also requires the fragment's view to be shown.
        assertTrue(places.isVisible());
    }
}
