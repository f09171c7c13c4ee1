/*
 * Ends a failed tag lookup: dialog 3 is removed and a long toast says the track info couldn't be
 * read.
 */
package com.selratia.sada_najran;

import android.widget.Toast;

final class Audio542331_UnableToGetTrackInfoRunnable implements Runnable {

    final Audio542331 audio;

    Audio542331_UnableToGetTrackInfoRunnable(Audio542331 audio542331) {
        audio = audio542331;
    }

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
	            audio,
	            R.string.unable_to_get_track_info,
	            Toast.LENGTH_LONG
	        ).show();
	}
}
