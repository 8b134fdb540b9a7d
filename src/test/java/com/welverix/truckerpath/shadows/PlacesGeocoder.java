/*
 * Serves the app's Geocoder lookups from one static map that tests fill with add, keyed both by
 * place name and by rounded position, so every Geocoder instance sees the same places. Both
 * lookups return at most one address and ignore maxResults; an unknown name or position gives an
 * empty list, never null.
 */
package com.welverix.truckerpath.shadows;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The platform Geocoder answering from places a test registers, by name and by position.
 * Robolectric's own shadow keeps its answer per Geocoder instance, out of reach of the instance
 * the app creates.
 */
@Implements(Geocoder.class)
public class PlacesGeocoder {

    private static final Map<String, Address> places = new HashMap<>();

    public static void add(String name, Address address) {
        places.put(name, address);
        places.put(key(address.getLatitude(), address.getLongitude()), address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return answer(places.get(key(latitude, longitude)));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        return answer(places.get(name));
    }

    @Resetter
    public static void reset() {
        places.clear();
    }

    private static List<Address> answer(Address address) {
        List<Address> list = new ArrayList<>();
        if (address != null) list.add(address);
        return list;
    }

    /**
     * Rounds to five decimals with a dot under any default locale, so 40.815004 and 40.81500 both
     * give "40.81500" and match one place.
     */
    private static String key(double latitude, double longitude) {
        return String.format(Locale.ROOT, "%.5f,%.5f", latitude, longitude);
    }
}
