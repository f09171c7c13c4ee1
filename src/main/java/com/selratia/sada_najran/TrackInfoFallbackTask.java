/*
 * Runnable that shows track info using only the item, with no fetched metadata: it dismisses
 * dialog 3, restarts blinking, fills title and description from the item, blanks the other fields,
 * refreshes the display and opens dialog 2.
 */
package com.selratia.sada_najran;

final class TrackInfoFallbackTask implements Runnable {
	final Audio542343 audio;
	final AudioItem item;
	TrackInfoFallbackTask(Audio542343 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
		Audio542343.startBlinking(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio542343.refreshTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
