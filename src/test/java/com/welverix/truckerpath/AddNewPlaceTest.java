/*
 * Robolectric tests that drive the Add new place form, opened from the navigation drawer, through
 * to the server. The geocoder shadow gets two addresses before each test. One test checks the
 * fields filled from the start location, searches for another place, edits and saves it, reads it
 * back, then saves again with no server. Another recreates the activity and leaves during a
 * lookup, and the third checks the search icon. Field helpers search only the form's own view,
 * which openForm stores in form.
 */
package com.welverix.truckerpath;

import android.location.Address;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.welverix.truckerpath.base.MainActivity;
import com.welverix.truckerpath.shadows.PlacesGeocoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Add new place form, its map reverse-geocoded into the fields, the address search,
 * and Save storing an AddedPlace on the server.
 */
@Config(shadows = PlacesGeocoder.class)
public class AddNewPlaceTest extends AppTestBase {

    private Fragment form;

    @Before
    public void places() {
        // Registers an Address under a place name with the geocoder shadow; the tests below expect
        // these exact fields back in the form.
        PlacesGeocoder.add("Hampton, NE, USA", address(40.8800, -97.8880, "Hampton", "68843", "415 N Main St"));
        PlacesGeocoder.add("Seward, NE, USA", address(40.9069, -97.0989, "Seward", "68434", "Seward, NE 68434, USA"));
    }

    @Test
    public void placeOnTheMapIsDescribedFoundAndSaved() throws Exception {
        fix(40.8800, -97.8880); // the camera starts here, at Hampton
        openForm();
        waitFor("reverse geocoding", () -> text(R.id.city_value_edit_text).equals("Hampton"));
        // 40.8800 is shown as 40.88, so trailing zeros are dropped.
        assertEquals("40.88", text(R.id.latitude_text_view));
        // The state comes out as the admin area name with its code in brackets.
        assertEquals("Nebraska (NE)", ((Spinner) view(R.id.state_spinner)).getSelectedItem());
        assertEquals("68843", text(R.id.zip_code_value_edit_text));
        assertEquals("415 N Main St", text(R.id.address_value_edit_text));
        // The starting title joins the selected type's name with the address line.
        assertEquals("Weigh station, 415 N Main St", text(R.id.place_title_value_edit_text));

        // The user types into the address search and picks the first suggestion.
        pickFirstSuggestion("sewa");
        waitFor("the found place", () -> text(R.id.city_value_edit_text).equals("Seward"));
        GoogleMap map = ((SupportMapFragment) form.getChildFragmentManager().findFragmentByTag("ADD_PLACE_MAP_TAG")).getMap();
        // Picking a suggestion moves the map to the found address as well as filling the fields.
        assertEquals(new LatLng(40.9069, -97.0989), map.getCameraPosition().target);

        ((Spinner) view(R.id.place_type_spinner)).setSelection(1); // Truck stop
        idle();
        // A random title lets the query find this run's object among any left on the server by
        // earlier runs.
        String title = "Test stop " + UUID.randomUUID();
        setText(R.id.place_title_value_edit_text, title);
        setText(R.id.highway_value_edit_text, "I-80");
        setText(R.id.exit_value_edit_text, "379");
        setText(R.id.note_value_edit_text, "Open all night");
        view(R.id.send_new_place_button).performClick();
        waitFor("Done", () -> "Done".equals(ShadowToast.getTextOfLatestToast()));

        ParseObject saved = ParseQuery.getQuery("AddedPlace").whereEqualTo("name", title).getFirst();
        // Spinner position 1 is saved here as tid 2.
        assertEquals(2, saved.getInt("tid"));
        ParseGeoPoint location = saved.getParseGeoPoint("location");
        // A 1e-9 tolerance asks for the geocoded coordinates exactly, not the rounded latitude
        // shown in the form.
        assertEquals(40.9069, location.getLatitude(), 1e-9);
        assertEquals(-97.0989, location.getLongitude(), 1e-9);
        // state holds the spinner's text, and address holds the geocoded address line.
        assertEquals("Nebraska (NE)|Seward|68434|Seward, NE 68434, USA|I-80|379|Open all night",
                String.join("|", saved.getString("state"), saved.getString("city"), saved.getString("zip"),
                        saved.getString("address"), saved.getString("highway"), saved.getString("exit"),
                        saved.getString("extraInfo")));

        // The earlier Done toast cannot satisfy this wait, because only the failure text matches.
        serverUnreachable();
        view(R.id.send_new_place_button).performClick();
        waitFor("the failed save", () -> "Can't save the place".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recreatedFormHasOneMapAndLeavingDuringALookupIsQuiet() throws Exception {
        fix(40.8800, -97.8880);
        openForm();
        controller.recreate(); // as a rotation does
        form = controller.get().getSupportFragmentManager().findFragmentByTag("ADD_NEW_PLACE_ITEM_TAG");
        // Counting map fragments after recreation shows the restored form does not gain a second
        // map.
        assertEquals(1, form.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof SupportMapFragment).count());

        // A picked suggestion starts a lookup; the user leaves at once.
        pickFirstSuggestion("sewa");
        // Nothing is asserted after this. The test fails only if something throws while the lookup
        // finishes after destroy.
        controller.pause().stop().destroy();
        idleWhileBackgroundWorkEnds(1000);
    }

    @Test
    public void searchButtonSuggestsForTheTextInTheField() throws Exception {
        openForm();
        AutoCompleteTextView search = (AutoCompleteTextView) view(R.id.search_view);
        search.setText("kear", false); // text in the field, no suggestions asked for yet
        view(R.id.search_icon).performClick();
        waitFor("suggestions", () -> search.getAdapter().getCount() > 0);
        assertEquals("Kearney, NE, USA", search.getAdapter().getItem(0));
    }

    private void openForm() {
        MainActivity activity = startApp();
        // Drawer item 7 opens the form; the index follows the drawer list's order.
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(7);
        idle();
        form = activity.getSupportFragmentManager().findFragmentByTag("ADD_NEW_PLACE_ITEM_TAG");
    }

    /** Types into the address search and picks its first suggestion. */
    private void pickFirstSuggestion(String text) throws Exception {
        AutoCompleteTextView search = (AutoCompleteTextView) view(R.id.search_view);
        search.requestFocus();
        search.setText(text);
        waitFor("suggestions", () -> search.getAdapter().getCount() > 0);
        search.showDropDown();
        idle();
        // performCompletion completes only from a showing drop-down, using its selected row, so
        // the list is shown and row 0 is selected first.
        search.setListSelection(0);
        search.performCompletion();
    }

    private View view(int id) {
        // Lookups stay inside the form's view, so a matching id elsewhere in the activity is never
        // found.
        return form.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void setText(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /**
     * Every test address is in Nebraska and has a single address line.
     */
    private static Address address(double lat, double lng, String city, String zip, String line) {
        Address address = new Address(Locale.US);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setAdminArea("Nebraska");
        address.setLocality(city);
        address.setPostalCode(zip);
        address.setAddressLine(0, line);
        return address;
    }
}
