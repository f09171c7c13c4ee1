/*
 * Takes fetched metadata for an item and copies artist, album and year into the Audio542334 track
 * info fields, then redraws the marquees and shows dialog 2.
 */
package com.selratia.sada_najran;

/**
 * 
 * This callback class updates the display with fetched track metadata 
 * and shows the track info dialog.
 *
 */
final class TrackInfoReadyCallback
	implements TrackInfoCallback {

	final Audio542334 audio;
	final AudioItem item;
	
	TrackInfoReadyCallback(final Audio542334 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		audio.removeDialog(3);
		
		audio.hideMarquees();
		
		
		audio.trackInfoTitle = item.title;
		// A null trackInfo is accepted: the fields get empty strings, not null, as in
		// EmptyTrackInfoRunnable.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.initializeMarquees();
		
		audio.showingTrackInfo = true;
		// Unlike EmptyTrackInfoRunnable, the marquees are shown only after initializeMarquees has
		// run.
		audio.showMarquees();
		audio.showDialog(2);
	}
}
