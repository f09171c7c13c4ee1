/*
 * Fills the track-info fields from the item and a TrackInfo, calls updateTrackInfo, starts the
 * fade-out and shows dialog 2.
 */
package com.selratia.sada_najran;

final class Audio542344_TrackInfoReadyCallback implements TrackInfoCallback {
    Audio542344_TrackInfoReadyCallback(Audio542344 audio542344, AudioItem audioItem) {
        this.activity = audio542344;
        this.item = audioItem;
    }

    final Audio542344 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.removeTrackInfo();
        activity.trackInfoTitle = item.title;
        // With a null TrackInfo, artist, album and year are set to empty strings rather than
        // keeping the previous item's values.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        // The fade-out starts here, after updateTrackInfo. The empty-info runnable starts it
        // before any field is set.
        activity.startTrackInfoFadeout();
        activity.showDialog(2);
    }
}
