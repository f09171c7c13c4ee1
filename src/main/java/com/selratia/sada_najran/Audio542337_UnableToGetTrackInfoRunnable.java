/*
 * Runs when track info cannot be read. It closes dialog 3 and shows a long toast with
 * unable_to_get_track_info, leaving the owner's track info fields as they were.
 */
package com.selratia.sada_najran;

import android.widget.Toast;

final class Audio542337_UnableToGetTrackInfoRunnable implements Runnable {
	Audio542337_UnableToGetTrackInfoRunnable(Audio542337 a) {
		this.owner = a;
	}

	private final Audio542337 owner;
    
    @Override
    public final void run() {
        // Dialog 3: loading track info
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
    }
}
