package com.selratia.sada_najran;

//Shows the track info dialog without fetched metadata
final class Audio542341_EmptyTrackInfoRunnable implements Runnable {
	/**
	 * Fallback that shows only the item's title and description.
	 */
	final Audio542341 outer;
	final AudioItem item;
	Audio542341_EmptyTrackInfoRunnable(Audio542341 p1, AudioItem audioitem) {
		outer = p1;
		item = audioitem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Any earlier track info dialog is destroyed before a new one is made.
		outer.destroyTrackInfoDialog();
		// Here the dialog is created before the fields are filled, unlike the callback in
		// Audio542341_TrackInfoReadyCallback.
		outer.createTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.makeTrackInfoDialog();
		// The flag is set before showDialog(2), so code that runs while the dialog is created sees
		// it.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
