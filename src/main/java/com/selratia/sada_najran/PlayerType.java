package com.selratia.sada_najran;

/** How the audio service plays tracks; the app streams them with MediaPlayer. */
public enum PlayerType {
    /**
     * The only value; getPlayerType returns it for every context.
     */
    STREAM
}
