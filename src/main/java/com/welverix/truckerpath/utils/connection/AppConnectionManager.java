/*
 * Static helpers over the system ConnectivityManager: two checks of the active network at
 * different strictness, and a dialog telling the user there is no network. Both checks look only
 * at the active network and return false when there is none.
 */
package com.welverix.truckerpath.utils.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welverix.truckerpath.R;

public class AppConnectionManager {

    /**
     * True while a network is connected or still connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Stricter than isNetworkAvailable: true only once the network is connected and can carry
     * requests.
     */
    public static boolean checkNetwork(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showNoNetworkDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.no_network_title))
                .setMessage(activity.getString(R.string.no_network_message))
                .setPositiveButton(activity.getString(R.string.dialog_ok_button), null)
                .show();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // context can be any Context, since only its system service is used.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
