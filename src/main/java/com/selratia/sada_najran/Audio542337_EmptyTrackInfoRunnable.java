/*
 * Shows the track info dialog with only the item's title and description. It closes dialog 3,
 * cancels the pending load task, refreshes the notification controls, sets the owner's fields and
 * then opens dialog 2.
 */
package com.selratia.sada_najran;

final class Audio542337_EmptyTrackInfoRunnable implements Runnable {
	Audio542337_EmptyTrackInfoRunnable(Audio542337 a, AudioItem ai) {
		this.owner = a;
		this.audioItem = ai;
	}

	private final Audio542337 owner;
    private final AudioItem audioItem;
	
    @Override
    public final void run() {
        // Dialog 3: loading track info
        owner.removeDialog(3);
        owner.cancelLoadTrackInfoTask();
        owner.showNotificationAudioControls();
        owner.trackInfoTitle = audioItem.title;
        // Artist, album, year and stream text are blanked here, so no value from an earlier track
        // remains when dialog 2 is shown.
        owner.trackInfoArtist = owner.trackInfoAlbum = 
				owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateActionBar();
        owner.trackInfoShowing = true;
        // Dialog 2: track info
        owner.showDialog(2);
    }
}
