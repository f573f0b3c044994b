/*
 * Answers the download cache's network and storage questions from the system connectivity service
 * and the cache directory. Every method except isCacheAllowed reaches connectivity through
 * context, so context must be set before those calls or they throw.
 */
package com.cymelin.alghayte;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import java.io.File;

/**
 * The network and storage rules of the download cache: whether a download can run now, whether a
 * kept file may still count as kept, and whether a queued download may start by itself.
 */
public final class NetworkUtils {
    /** The application context, set by AudioCacheService before any cache work. */
    static Context context;

    private NetworkUtils() {
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        // Null when no network is active, so that case counts as unavailable.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** A saved flag may stand while the cache directory holding its files is there. */
    public static boolean isCacheAllowed() {
        return new File(AudioCacheMap.directory).isDirectory();
    }

    /** Queued downloads start by themselves only on a connected network that isn't metered. */
    public static boolean isDownloadAllowed() {
        // Both checks read the active network, so on a metered connection, as mobile data usually
        // is, queued downloads wait.
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(connectivity());
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
