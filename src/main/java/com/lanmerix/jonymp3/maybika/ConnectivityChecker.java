/*
 * Answers, from the system's active network, whether one is connected; the static context must be
 * set before the first call.
 */
package com.lanmerix.jonymp3.maybika;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected.
 */
final class ConnectivityChecker {

    /**
     * the application context, set when {@link AudioCacheService} is created
     */
    static Context context;

    private ConnectivityChecker() {
    }

    static boolean isAvailable() {
        // context must not be null here; with no active network getActiveNetworkInfo returns null,
        // which counts as not available.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
