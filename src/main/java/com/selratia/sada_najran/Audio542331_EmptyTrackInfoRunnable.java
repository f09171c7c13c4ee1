/*
 * Fills the screen's track-info fields for an item without readable tags: dialog 3 is removed,
 * only the item's title and description are kept, artist, album, year and stream text are blanked,
 * showingTrackInfo is set and dialog 2 opens.
 */
package com.selratia.sada_najran;

final class Audio542331_EmptyTrackInfoRunnable implements Runnable {

    final Audio542331 audio;

    final AudioItem item;

    Audio542331_EmptyTrackInfoRunnable(Audio542331 audio542331, AudioItem item) {
        audio = audio542331;
        this.item = item;
    }

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.removeTrackInfo();
		audio.startTrackInfoFadeout();
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
