/*
 * Answers whether the device has an active network that is currently connected, using the
 * ConnectivityManager of the static context, which must be set before isConnected is called or it
 * throws NullPointerException.
 */
package com.AlteNor.bestsongs.ainer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * The application context, handed in by AudioCacheService when it is created.
     */
    static Context context;

    static boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
