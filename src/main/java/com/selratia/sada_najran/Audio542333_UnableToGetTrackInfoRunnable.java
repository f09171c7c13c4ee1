/*
 * Closes dialog 3 on Audio542333 and shows a long toast saying track info could not be obtained.
 */
package com.selratia.sada_najran;

import android.widget.Toast;

final class Audio542333_UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio542333 audio;
    
    Audio542333_UnableToGetTrackInfoRunnable(final Audio542333 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
