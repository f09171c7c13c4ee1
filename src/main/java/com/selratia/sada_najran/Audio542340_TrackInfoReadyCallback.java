/*
 * Fills the track-info fields from the item and a TrackInfo, then shows dialog 2. A null TrackInfo
 * leaves artist, album and year empty.
 */
package com.selratia.sada_najran;

final class Audio542340_TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio542340 outer;
	final AudioItem item;

	Audio542340_TrackInfoReadyCallback(Audio542340 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.saveDialogShowHide();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.restoreDialogShowHide();
		outer.showingTrackInfo = true;
		// The play button is hidden only after showingTrackInfo is set. The empty-info runnable
		// hides it before filling any field.
		outer.hidePlayButton();
		outer.showDialog(2);
	}
}
