/*
 * Builds Audio542333's track-info display from an AudioItem plus an optional TrackInfo, then
 * closes dialog 3 and opens dialog 2.
 */
package com.selratia.sada_najran;

final class Audio542333_TrackInfoReadyCallback implements TrackInfoCallback
{
    final com.selratia.sada_najran.AudioItem item;
    final Audio542333 audio;
    
    Audio542333_TrackInfoReadyCallback(final Audio542333 audio, final com.selratia.sada_najran.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // The title always comes from the item, never from trackInfo.
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfo();
        this.audio.showingTrackInfo = true;
        // Pending info is cleared only after the fields and views are updated, just before the
        // dialog opens.
        this.audio.clearPendingTrackInfo();
        this.audio.showDialog(2);
    }
}
