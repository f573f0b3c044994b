/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, changing no
 * fields.
 */
package com.cymelin.alghayte;

import android.widget.Toast;

final class Audio624353ToastRunnable implements Runnable {
    final Audio624353 activity;

    Audio624353ToastRunnable(Audio624353 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
