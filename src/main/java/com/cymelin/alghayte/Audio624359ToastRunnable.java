/*
 * Posted work for a failed track-info lookup on Audio624359. It removes progress dialog 3 and
 * shows the unable_to_get_track_info text.
 */
package com.cymelin.alghayte;

import android.widget.Toast;

final class Audio624359ToastRunnable implements Runnable {
	final Audio624359 outer;
	
	Audio624359ToastRunnable(final Audio624359 outer) {
		this.outer = outer;
	}

	/**
	 * Closes dialog 3 and shows a long toast instead of the track info dialog.
	 */
	@Override public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
