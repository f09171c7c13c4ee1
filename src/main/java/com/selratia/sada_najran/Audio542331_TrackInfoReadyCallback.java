package com.selratia.sada_najran;

/**
 * Shows the track info dialog once metadata for the item arrives.
 */
final class Audio542331_TrackInfoReadyCallback implements TrackInfoCallback {

    final Audio542331 this$0;

    final AudioItem val$item;

    Audio542331_TrackInfoReadyCallback(Audio542331 audio542331, AudioItem item) {
        this$0 = audio542331;
        val$item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// The progress dialog and any old track info are cleared before the fields are refilled.
		this$0.removeDialog(3);
		this$0.removeTrackInfo();

    	this$0.trackInfoTitle = val$item.title;
    	// A null result still shows the dialog, with empty artist, album and year.
    	if (ti != null) {
	    	this$0.trackInfoArtist = ti.artist;
	    	this$0.trackInfoAlbum = ti.album;
	    	this$0.trackInfoYear = ti.year;
    	} else {
	    	this$0.trackInfoArtist = "";
	    	this$0.trackInfoAlbum = "";
	    	this$0.trackInfoYear = "";
    	}
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.startTrackInfoFadeout();
		// The flag is set and the fadeout started before the dialog is shown, so the dialog reads
		// state that is already final.
		this$0.showDialog(2);
	}
}
