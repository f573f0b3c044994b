/*
 * A Runnable holding only its Audio624362 screen, which also serves as the Context for the toast.
 */
package com.cymelin.alghayte;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio624362ToastRunnable implements Runnable {
    
       final Audio624362 audio;
    
       Audio624362ToastRunnable(Audio624362 audio_) {
           this.audio  = audio_;
       }
        
       @Override
       public final void run() {
           audio.removeDialog(3);
           Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
       }

}
