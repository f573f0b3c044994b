/*
 * Runs as a posted Runnable. It builds the long toast from the unable_to_get_track_info string and
 * changes no fields of the activity.
 */
package com.cymelin.alghayte;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio624355ToastRunnable implements Runnable {
  final Audio624355 audio;

  Audio624355ToastRunnable(Audio624355 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
