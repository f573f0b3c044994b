/*
 * Ad calls do nothing here except hide a non-null ad layout.
 */
package com.cymelin.alghayte;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which can't be had here: it shows no ads, and hides the space the
 * screens keep for them.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    /** An ad network would start a new ad session here. */
    public static void onActivityRestart() {
    }
}
