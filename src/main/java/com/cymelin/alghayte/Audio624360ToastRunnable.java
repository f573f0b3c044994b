/*
 * Runnable that reports a failed track-info lookup on Audio624360 with the
 * unable_to_get_track_info text. It leaves metadataTask and pendingItem as they are.
 */
package com.cymelin.alghayte;

import android.widget.Toast;

/**
 * Failure path: removes progress dialog 3 and shows a long toast, leaving the track-info fields
 * untouched.
 */
final class Audio624360ToastRunnable implements Runnable {
    Audio624360ToastRunnable(final Audio624360 parent) {
	activity =  parent;
    }

    // Runnable
    @Override
    public final void run() {
	// Progress dialog
	activity.removeDialog(3);
	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio624360 activity;
}
