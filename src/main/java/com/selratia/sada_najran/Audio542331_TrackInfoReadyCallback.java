/*
 * Puts the tags read for one item into the screen's track-info fields and shows them: dialog 3 is
 * removed first, title and description come from the item, artist, album and year from the tags
 * (blank when ti is null), the stream text is blanked, and dialog 2 opens.
 */
package com.selratia.sada_najran;

final class Audio542331_TrackInfoReadyCallback implements TrackInfoCallback {

    final Audio542331 audio;

    final AudioItem item;

    Audio542331_TrackInfoReadyCallback(Audio542331 audio542331, AudioItem item) {
        audio = audio542331;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		audio.removeTrackInfo();

    	audio.trackInfoTitle = item.title;
    	if (ti != null) {
	    	audio.trackInfoArtist = ti.artist;
	    	audio.trackInfoAlbum = ti.album;
	    	audio.trackInfoYear = ti.year;
    	} else {
	    	audio.trackInfoArtist = "";
	    	audio.trackInfoAlbum = "";
	    	audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.startTrackInfoFadeout();
		audio.showDialog(2);
	}
}
