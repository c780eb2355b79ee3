/*
 * Reports whether an active network is connected, returning false when the connectivity service or
 * the active network info is unavailable.
 */
package org.quanerix.web.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConnection {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;

        return networkInfo != null && networkInfo.isConnected();
    }
}
