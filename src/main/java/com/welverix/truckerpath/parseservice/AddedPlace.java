/*
 * Turns the values of an add-place form into a Parse "AddedPlace" row and saves it without
 * blocking. The display name of the place type is turned into a numeric type id by looking it up
 * in two parallel string-array resources. The save result is passed on to the caller's
 * AddPlaceCallback.
 */
package com.welverix.truckerpath.parseservice;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.welverix.truckerpath.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ParseClassName("AddedPlace")
public class AddedPlace extends ParseObject {

    /**
     * sType must be one of the entries in place_types_array, and the entry at the same index in
     * place_types_ids_array must parse as an integer. Otherwise indexOf gives -1 and get throws,
     * or Integer.valueOf throws NumberFormatException.
     */
    public static void addPlace(String sType, String sTitle, LatLng latLng, String sState, String sCity,
                                String sZipCode, String sAddress, String sClosestCommonInterstate, String sNearestExit,
                                String sMiscNotes, final AddPlaceCallback callback, Context context) {
        final AddedPlace point = new AddedPlace();
        List<String> placesTypesList = new ArrayList<String>(Arrays.asList(
                context.getResources().getStringArray(R.array.place_types_array)));
        // Position in the display list is the only link to the id list, so both arrays must keep
        // the same order and length. For example, the third name maps to the third id string.
        int index = placesTypesList.indexOf(sType);
        List<String> placesTypesIdsList = new ArrayList<String>(Arrays.asList(
                context.getResources().getStringArray(R.array.place_types_ids_array)));
        Integer id = Integer.valueOf(placesTypesIdsList.get(index));
        point.put("tid", id);
        point.put("name", sTitle);
        ParseGeoPoint geoPoint = new ParseGeoPoint(latLng.latitude, latLng.longitude);
        point.put("location", geoPoint);
        point.put("state", sState);
        point.put("city", sCity);
        point.put("zip", sZipCode);
        point.put("address", sAddress);
        point.put("highway", sClosestCommonInterstate);
        point.put("exit", sNearestExit);
        point.put("extraInfo", sMiscNotes);

        // The Parse callback is forwarded as is: the exception is null on success and holds the
        // failure otherwise.
        point.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done(e);
            }
        });
    }

    public interface AddPlaceCallback {
        void done(ParseException e);
    }
}
