package com.selratia.sada_najran;

import android.widget.Toast;

//Lets the user know the track info could not be fetched
final class Audio542341_UnableToGetTrackInfoRunnable implements Runnable {
	/**
	 * Closes dialog 3 before showing the failure toast.
	 */
	final Audio542341 outer;
	Audio542341_UnableToGetTrackInfoRunnable(Audio542341 p1) {
		outer = p1;
	}
	@Override
	public final void run() {
		// Removed first so that only the toast remains. No track info fields or flags change here.
		outer.removeDialog(3);
		// The toast needs a Context, so the outer activity is passed.
		Toast t = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
}
