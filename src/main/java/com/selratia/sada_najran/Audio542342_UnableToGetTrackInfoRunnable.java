/*
 * Drops dialog 3, then shows a long toast, with audio as its Context, saying the track info could
 * not be fetched.
 */
package com.selratia.sada_najran;

import android.widget.Toast;

final class Audio542342_UnableToGetTrackInfoRunnable implements Runnable {

	final Audio542342 audio;

	Audio542342_UnableToGetTrackInfoRunnable(Audio542342 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(
			this.audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}

}
