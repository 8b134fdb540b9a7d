/*
 * Runs the app once for the start command. It launches MainActivity, gives a fix from the lat and
 * lng system properties or York, and waits for background work. It then prints the action bar
 * title and the places the RADIUS_VIEWER_ITEM_TAG fragment holds. Finally it draws the window's
 * decor view into a PNG. NATIVE graphics mode is set on the class so the drawing produces real
 * pixels.
 */
package com.welverix.truckerpath;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welverix.truckerpath.base.MainActivity;
import com.welverix.truckerpath.fragments.radiusviewer.RadiusViewerTabsFragment;
import com.welverix.truckerpath.parseservice.ServicePoint;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (start.sh), not a test: runs the app in its host, Robolectric. It launches the
 * manifest's launcher activity, gives the device a GPS fix (-Dlat, -Dlng; default York, NE, among
 * the bundled places), lets the first loads finish, prints what the screen shows and writes a
 * screenshot to target/screenshot.png. The servers must be running (backend/servers.sh start).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        final MainActivity activity = startApp();
        // Each coordinate falls back to the York constant when its property is unset; a value that
        // is not a number makes parseDouble throw before anything prints.
        fix(Double.parseDouble(System.getProperty("lat", String.valueOf(YORK_LAT))),
                Double.parseDouble(System.getProperty("lng", String.valueOf(YORK_LNG))));
        // The first loads must finish here; otherwise the title, place list and screenshot would
        // show a half-loaded screen.
        idleWhileBackgroundWorkEnds(2000);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RadiusViewerTabsFragment places = (RadiusViewerTabsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RADIUS_VIEWER_ITEM_TAG");
        List<ServicePoint> points = places.getServicePoints();
        System.out.println("Places within the radius, nearest first: " + points.size());
        for (ServicePoint point : points) {
            // Each place prints with its cit field in brackets after the title.
            System.out.println("  " + point.title + " (" + point.cit + ")");
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the whole window, action bar
        // included, is captured.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory the command is run from.
        File file = new File("target/screenshot.png");
        FileOutputStream output = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
