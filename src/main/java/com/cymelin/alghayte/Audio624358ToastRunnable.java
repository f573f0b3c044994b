/*
 * Runnable that removes the owner's dialog 3 and shows the unable-to-get-track-info string as a
 * long toast.
 */
package com.cymelin.alghayte;

import android.widget.Toast;

final class Audio624358ToastRunnable implements Runnable
{
	final Audio624358 owner;
	
	Audio624358ToastRunnable(Audio624358 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
