/*
 * Dismisses dialog 3 on Audio542335 and shows a long toast saying track info could not be
 * obtained.
 */
package com.selratia.sada_najran;

import android.widget.Toast;

final class Audio542335_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio542335 owner;
	Audio542335_UnableToGetTrackInfoRunnable(Audio542335 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
