/*
 * Fills the track-info fields from the item and a TrackInfo, then shows dialog 2 with the scroll
 * position back at 0.
 */
package com.selratia.sada_najran;

final class Audio542342_TrackInfoReadyCallback implements TrackInfoCallback {

	final Audio542342 audio;
	final AudioItem item;

	Audio542342_TrackInfoReadyCallback(Audio542342 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		this.audio.trackInfoTitle = item.title;
		// A null TrackInfo is not an error: artist, album and year become empty strings and the
		// dialog still opens.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
