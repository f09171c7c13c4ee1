/*
 * Drops dialog 3, then shows a toast saying the track info could not be fetched.
 */
package com.selratia.sada_najran;

import android.widget.Toast;

final class Audio542344_UnableToGetTrackInfoRunnable implements Runnable {

    Audio542344_UnableToGetTrackInfoRunnable(Audio542344 audio542344) {
        this.activity = audio542344;
    }
    
    final Audio542344 activity;
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG, so this is a long toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
