/*
 * Fills the track info fields of Audio542334 from the item alone, leaving artist, album, year and
 * shoutcast empty, then resets the marquees and shows dialog 2.
 */
package com.selratia.sada_najran;

final class EmptyTrackInfoRunnable
	implements Runnable {

	final Audio542334 audio;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(final Audio542334 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		audio.removeDialog(3);
		
		// The marquees are hidden and shown again before the fields change, and initializeMarquees
		// below then runs on the new text.
		audio.hideMarquees();
		audio.showMarquees();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.initializeMarquees();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
