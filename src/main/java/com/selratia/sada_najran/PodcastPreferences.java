package com.selratia.sada_najran;

import android.content.Context;

/** The app's player settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has one way to play, streaming through the audio service. */
    public static PlayerType getPlayerType(Context context) {
        // The same value for every context; no setting is read.
        return PlayerType.STREAM;
    }
}
