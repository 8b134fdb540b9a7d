/*
 * A flat FrameLayout replaces the map tiles; the GoogleMap made on the first onCreateView is kept.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Plain stand-in for the Google Maps Android API v2 class SupportMapFragment; no tiles are drawn,
 * the map view is an empty FrameLayout with a flat light background.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xE8));
        return view;
    }

    public GoogleMap getMap() {
        return map;
    }
}
