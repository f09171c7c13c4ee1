/*
 * Shows dialog 2 for an item with no fetched metadata. It drops dialog 3, saves the show/hide
 * state and hides the play button, fills title and description, blanks the rest, and restores
 * show/hide.
 */
package com.selratia.sada_najran;

final class Audio542340_EmptyTrackInfoRunnable implements Runnable
{
	final Audio542340 outer;
	final AudioItem item;

	Audio542340_EmptyTrackInfoRunnable(Audio542340 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.saveDialogShowHide();
		outer.hidePlayButton();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.restoreDialogShowHide();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
