/*
 * Closes dialog 3 on the given Audio542334 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.selratia.sada_najran;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
	implements Runnable {

	final Audio542334 audio;
	
	UnableToGetTrackInfoRunnable(final Audio542334 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
