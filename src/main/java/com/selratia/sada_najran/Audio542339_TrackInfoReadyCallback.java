/*
 * Runs when track info for an item arrives. It fills the activity's fields from the item and the
 * TrackInfo, then shows dialog 2. A null TrackInfo gives empty artist, album and year, not a
 * failure.
 */
package com.selratia.sada_najran;

final class Audio542339_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio542339 outer;
    final AudioItem item;

    Audio542339_TrackInfoReadyCallback(Audio542339 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.releaseWakeLock();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackInfo();
        outer.showingTrackInfo = true;
        // Here the wake lock is acquired again only after the fields are set and shown. The
        // empty-info runnable does it before any field is set.
        outer.acquireWakeLock();
        outer.showDialog(2);
    }
}
