/*
 * Fills the track-info fields from the item and a TrackInfo, with empty artist, album and year
 * when it is null, and shows dialog 2.
 */
package com.selratia.sada_najran;

final class Audio542341_TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio542341 outer;
	final AudioItem item;
	Audio542341_TrackInfoReadyCallback(Audio542341 p1, AudioItem audioitem) {
		outer = p1;
		item = audioitem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.destroyTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.makeTrackInfoDialog();
		outer.showingTrackInfo = true;
		// Here createTrackInfoDialog comes after the fields are filled and makeTrackInfoDialog has
		// run. The empty-info runnable calls it before any field is set.
		outer.createTrackInfoDialog();
		outer.showDialog(2);
	}
}
