/*
 * Runnable that removes dialog 3 on Audio624357 and then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.cymelin.alghayte;

import android.widget.Toast;

final class Audio624357ToastRunnable implements Runnable {
   final Audio624357 activity;

   Audio624357ToastRunnable(Audio624357 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
