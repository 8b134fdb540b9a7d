/*
 * Tests the rate dialog, reached from drawer row 9 and on every tenth start, plus two drawer rows
 * that only launch external intents; results are read from the intents the activity starts and
 * from shared preferences. The dialog is found by tag, clicks on it go through its Dialog's views
 * followed by idle(), and a null fragment means it closed. Stars decide the route: three stars
 * lead to a mail intent, five to the store, and both mark the app rated, while "remind me later"
 * leaves it unrated.
 */
package com.welverix.truckerpath;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welverix.truckerpath.base.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rate dialog from the drawer and on every 10th start; the feedback and Facebook rows.
 * The screen is tall enough for the drawer to lay out all its rows.
 */
@Config(qualifiers = "h1000dp")
public class RateAndFeedbackTest extends AppTestBase {

    /**
     * Preference key recording a finished rating; the start-counter test relies on it to keep the
     * dialog away.
     */
    private static final String RATED = "ALREADY_RATED_KEY";
    /**
     * Shared tail of the market and web store addresses, so both assertions use the same app id.
     */
    private static final String STORE = "details?id=com.welverix.truckerpath";

    private MainActivity activity;

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawerRateRowLeadsToMailOrStore() {
        activity = startApp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        clickDrawerRow(9);
        // The whole message shows, with no title above it.
        TextView message = (TextView) ((ViewGroup) rateDialog().getView()).getChildAt(0);
        // Equal layout and view heights mean the text is not clipped; NATIVE graphics mode gives
        // the real text layout this needs.
        assertEquals(message.getLayout().getHeight(), message.getHeight());
        assertNull(rateDialog().getDialog().findViewById(android.R.id.title));
        clickInRateDialog(R.id.remind_me_later_button);
        assertNull(rateDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.getBoolean(RATED, false));

        clickDrawerRow(9);
        clickInRateDialog(R.id.star_fifth_button);
        // The last star tapped counts: fifth and then third leaves three stars, which leads to
        // mail rather than the store.
        clickInRateDialog(R.id.star_third_button);
        clickInRateDialog(R.id.rate_button);
        assertNull(rateDialog());
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // Sending feedback by mail still marks the app as rated, so a low rating also stops the
        // tenth-start prompt.
        assertTrue(prefs.getBoolean(RATED, false));

        clickDrawerRow(9);
        clickInRateDialog(R.id.star_fifth_button);
        clickInRateDialog(R.id.rate_button);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Five stars send the user to the market address of this package.
        assertEquals("market://" + STORE, store.getDataString());

        // Without a store app the web page opens.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + STORE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        clickDrawerRow(9);
        clickInRateDialog(R.id.rate_button);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void everyTenthStartAsksUntilRated() {
        // Each pass starts the app afresh; only the tenth start must find the dialog.
        for (int start = 1; start <= 10; start++) {
            activity = startApp();
            assertEquals("start " + start, start == 10, rateDialog() != null);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Showing the dialog resets the open counter to 0; the default of -1 would expose a
        // missing key.
        assertEquals(0, prefs.getInt("TIMES_APP_OPEN_SINCE_LAST_SHOWING_KEY", -1));

        clickInRateDialog(R.id.rate_button);
        // With the counter at 9, the next start is the tenth, so the null dialog proves that the
        // rated flag suppresses it.
        prefs.edit().putInt("TIMES_APP_OPEN_SINCE_LAST_SHOWING_KEY", 9).commit();
        activity = startApp();
        assertNull(rateDialog());
    }

    @Test
    public void feedbackAndFacebookRowsKeepTheSection() {
        activity = startApp();
        // Row 3 is the weigh stations section, which the feedback and social rows must leave in
        // place.
        clickDrawerRow(3);

        clickDrawerRow(10);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:team@support.example?subject=Android TruckerPath Feedback"
                + "&body=My app version is 'Android TruckerPathPro 1'", mail.getDataString());
        assertSectionKept();

        clickDrawerRow(8);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://m.facebook.com/ExampleFreight", facebook.getDataString());
        assertSectionKept();
    }

    /**
     * A row that only launches an intent must not hide the section's fragment, change the action
     * bar title or move the drawer's checked row off 3.
     */
    private void assertSectionKept() {
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("WEIGHT_STATIONS_ITEM_TAG").isVisible());
        assertEquals(app.getString(R.string.drawer_item_weigh_stations_title), activity.getSupportActionBar().getTitle());
        assertEquals(3, ((ListView) activity.findViewById(R.id.drawer_list)).getCheckedItemPosition());
    }

    /**
     * Clicks through the Robolectric shadow, then calls idle() so fragment transactions and
     * dialogs settle before the next check.
     */
    private void clickDrawerRow(int position) {
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(position);
        idle();
    }

    /**
     * Returns null once the dialog is dismissed, which the tests use to confirm it closed.
     */
    private DialogFragment rateDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RATE_DIALOG_TAG");
    }

    private void clickInRateDialog(int id) {
        rateDialog().getDialog().findViewById(id).performClick();
        idle();
    }
}
