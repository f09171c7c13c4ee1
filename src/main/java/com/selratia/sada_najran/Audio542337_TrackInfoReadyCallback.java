/*
 * Turns a finished track-info lookup into the track info dialog. It closes dialog 3, cancels the
 * load task and copies the item's title and description plus the lookup's artist, album and year
 * into the owner's fields. It then updates the action bar and notification controls and shows
 * dialog 2.
 */
package com.selratia.sada_najran;

final class Audio542337_TrackInfoReadyCallback implements TrackInfoCallback {
	Audio542337_TrackInfoReadyCallback(Audio542337 a, AudioItem ai) {
		this.owner = a;
		this.audioItem = ai;
	}

	private final Audio542337 owner;
    private final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3: loading track info
        owner.removeDialog(3);
        owner.cancelLoadTrackInfoTask();
        owner.trackInfoTitle = audioItem.title;
        // A null TrackInfo means no tags were read. The three tag fields then become empty
        // strings, so no earlier track's values carry over.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = owner.trackInfoAlbum = 
            		owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateActionBar();
        owner.trackInfoShowing = true;
        owner.showNotificationAudioControls();
        // Dialog 2: track info
        owner.showDialog(2);        
    }
}
