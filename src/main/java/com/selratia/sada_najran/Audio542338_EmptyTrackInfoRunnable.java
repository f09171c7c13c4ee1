/*
 * Shows the track info dialog for an item without readable tags. It closes dialog 3, calls
 * removeTrackInfo and startTrackInfoFadeout, sets every track info field from the item's title and
 * description or to an empty string, then opens dialog 2.
 */
package com.selratia.sada_najran;

final class Audio542338_EmptyTrackInfoRunnable implements Runnable
{
	final Audio542338 audio;
	final AudioItem item;

	Audio542338_EmptyTrackInfoRunnable( final Audio542338 audio, final AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		audio.removeTrackInfo();

		audio.startTrackInfoFadeout();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;

		audio.showDialog( 2 );
	}
}
