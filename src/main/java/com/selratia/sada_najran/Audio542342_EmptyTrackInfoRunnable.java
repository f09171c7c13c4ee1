/*
 * Shows dialog 2 for an item with no fetched metadata. It drops dialog 3, stops the blinking,
 * takes title and description from the item and blanks the other fields.
 */
package com.selratia.sada_najran;

final class Audio542342_EmptyTrackInfoRunnable implements Runnable {

	final Audio542342 audio;
	final AudioItem item;

	Audio542342_EmptyTrackInfoRunnable(Audio542342 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		// trackInfoScrollY starts at 0 for each item shown.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
