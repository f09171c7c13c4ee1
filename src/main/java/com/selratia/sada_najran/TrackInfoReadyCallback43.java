/*
 * Callback for fetched track info: it dismisses dialog 3, takes title and description from the
 * item and artist, album and year from the info, refreshes the display, marks track info as
 * showing, restarts blinking and opens dialog 2.
 */
package com.selratia.sada_najran;

final class TrackInfoReadyCallback43 implements TrackInfoCallback {
	final Audio542343 audio;
	final AudioItem item;
	TrackInfoReadyCallback43(Audio542343 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with those three fields blank instead.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio542343.refreshTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio542343.startBlinking(audio);
		audio.showDialog(2);
	}
}
