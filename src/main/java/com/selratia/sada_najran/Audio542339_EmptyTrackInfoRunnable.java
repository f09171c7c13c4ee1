/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, and then shows dialog 2.
 */
package com.selratia.sada_najran;

final class Audio542339_EmptyTrackInfoRunnable implements Runnable {
    final Audio542339 outer;
    final AudioItem item;

    Audio542339_EmptyTrackInfoRunnable(Audio542339 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The wake lock is released and at once acquired again, before any field is set.
        outer.releaseWakeLock();
        outer.acquireWakeLock();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
