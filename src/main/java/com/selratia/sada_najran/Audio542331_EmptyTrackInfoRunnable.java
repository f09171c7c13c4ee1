package com.selratia.sada_najran;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio542331_EmptyTrackInfoRunnable implements Runnable {

    final Audio542331 this$0;

    final AudioItem val$item;

    Audio542331_EmptyTrackInfoRunnable(Audio542331 audio542331, AudioItem item) {
        this$0 = audio542331;
        val$item = item;
    }

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.removeTrackInfo();
		// Here the fadeout starts before the fields are filled; the dialog opens last.
		this$0.startTrackInfoFadeout();
    	this$0.trackInfoTitle = val$item.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
