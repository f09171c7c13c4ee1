/*
 * Fills the owner's track info fields from a finished lookup and opens dialog 2. Dialog 3 is
 * removed first, and the title and description always come from the item.
 */
package com.selratia.sada_najran;

final class Audio542338_TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio542338 audio;
	final AudioItem item;

	Audio542338_TrackInfoReadyCallback( final Audio542338 audio, final AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo )
	{
		audio.removeDialog( 3 );
		audio.removeTrackInfo();
		audio.trackInfoTitle = item.title;

		// A null TrackInfo leaves artist, album and year as empty strings, so nothing from an
		// earlier track is shown.
		if ( trackInfo != null )
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.startTrackInfoFadeout();
		audio.showDialog( 2 );
	}
}
