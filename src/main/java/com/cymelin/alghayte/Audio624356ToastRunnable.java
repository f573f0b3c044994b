/*
 * Runnable that closes dialog 3 on Audio624356 and then shows a long toast saying the track
 * information could not be got.
 */
package com.cymelin.alghayte;

import android.widget.Toast;

final class Audio624356ToastRunnable implements Runnable {

	final Audio624356 audio;

		  Audio624356ToastRunnable(Audio624356 audio) {
    this.audio = audio;

  }

  @Override
  public final void run() {
    // Dialog 3 is closed first.
    audio.removeDialog(3);
                  Toast.makeText(audio, com.cymelin.alghayte.R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                  .show();
  }
}
