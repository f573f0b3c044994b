/*
 * Two static helpers: one reads the label's string resource id from ApplicationInfo, and the other
 * turns any string id into text.
 */
package com.cymelin.alghayte;

import android.content.Context;

/**
 * The app's name, for texts such as the share message when nothing is playing.
 */
public final class AppNameUtils {
    private AppNameUtils() {
    }

    /** The string resource of the app's label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
