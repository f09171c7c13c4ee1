/*
 * Shows dialog 2 for an item with no fetched metadata. It drops dialog 3 and the old track info,
 * starts the fade-out, takes title and description from the item and blanks the rest.
 */
package com.selratia.sada_najran;

final class Audio542344_EmptyTrackInfoRunnable implements Runnable {
    Audio542344_EmptyTrackInfoRunnable(Audio542344 audio542344, AudioItem audioItem) {
        this.activity = audio542344;
        this.item = audioItem;
    }
    
    final Audio542344 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.removeTrackInfo();
        activity.startTrackInfoFadeout();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // updateTrackInfo runs only after all six fields are set.
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
