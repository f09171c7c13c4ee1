/*
 * Metadata fetch callback tied to one Audio542338 and one item. A result is passed to
 * showTrackInfo with that item. An error keeps its raw text in lastBadHtml only for codes -1 and
 * -3; any other code is ignored.
 */
package com.selratia.sada_najran;

final class Audio542338_MetadataLoadCallback implements MetadataFetchTask.ResultCallback
{
	final com.selratia.sada_najran.Audio542338 audio;
	final AudioItem item;

	Audio542338_MetadataLoadCallback( final com.selratia.sada_najran.Audio542338 audio, final AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult( final com.selratia.sada_najran.DownloadResult result )
	{
		audio.showTrackInfo( item, result );
	}

	@Override
	public final void onError( final String rawHtml, final int error )
	{
		if ( ( error == -1 ) || ( error == -3 ) )
		{
			// keep the raw response for these error codes
			audio.lastBadHtml = rawHtml;
		}
	}
}
