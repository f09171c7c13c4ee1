/*
 * Fills Audio542335's track-info fields from an AudioItem and an optional TrackInfo, refreshes the
 * views, then replaces dialog 3 with dialog 2.
 */
package com.selratia.sada_najran;

final class Audio542335_TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio542335 owner;
	final AudioItem item;

	Audio542335_TrackInfoReadyCallback(Audio542335 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio542335.clearTrackInfo(this.owner);
		// Always obtain title from AudioItem first.
		this.owner.trackInfoTitle = this.item.title;
		if(trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio542335.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		// The info dialog is prepared after the views are updated and the flag is set, immediately
		// before showDialog(2).
		Audio542335.prepareInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
