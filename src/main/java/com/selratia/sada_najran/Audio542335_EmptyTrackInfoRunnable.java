/*
 * Shows dialog 2 on Audio542335 with track info taken only from the AudioItem: title and
 * description are copied, and the other fields are blanked.
 */
package com.selratia.sada_najran;

final class Audio542335_EmptyTrackInfoRunnable implements Runnable {
	final Audio542335 owner;
	final AudioItem item;

	Audio542335_EmptyTrackInfoRunnable(Audio542335 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		Audio542335.clearTrackInfo(this.owner);
		// Here the dialog is prepared before the fields are filled; the TrackInfo callback
		// prepares it after updating the views.
		Audio542335.prepareInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio542335.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
