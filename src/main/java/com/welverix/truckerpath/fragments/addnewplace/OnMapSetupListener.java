/*
 * Receives the GoogleMap that a map fragment has just configured, so the host can style it.
 */
package com.welverix.truckerpath.fragments.addnewplace;

import com.google.android.gms.maps.GoogleMap;

public interface OnMapSetupListener
{
    void onMapSetup(GoogleMap map);
}
