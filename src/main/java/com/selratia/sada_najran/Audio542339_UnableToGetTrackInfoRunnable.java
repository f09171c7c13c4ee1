/*
 * Drops dialog 3, then shows a long toast, with outer as its Context, saying the track info could
 * not be fetched.
 */
package com.selratia.sada_najran;

import android.widget.Toast;

final class Audio542339_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio542339 outer;

    Audio542339_UnableToGetTrackInfoRunnable(Audio542339 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
