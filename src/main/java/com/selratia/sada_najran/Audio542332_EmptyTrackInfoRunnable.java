/*
 * Fills the screen's track-info fields for an item without readable tags. Dialog 3 is removed, the
 * screen's lookup task is reset and its pending item cleared, and only the item's title and
 * description are kept.
 */
package com.selratia.sada_najran;

final class Audio542332_EmptyTrackInfoRunnable implements Runnable
{
    final com.selratia.sada_najran.AudioItem item;
    final Audio542332 audio;
    
    Audio542332_EmptyTrackInfoRunnable(final Audio542332 audio, final com.selratia.sada_najran.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.clearPendingTrackInfo();
        // Artist, album, year and stream text are blanked so nothing from an earlier track stays
        // in dialog 2.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
