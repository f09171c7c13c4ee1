/*
 * Failure path of a track info lookup: it closes dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.selratia.sada_najran;

import android.widget.Toast;

final class Audio542338_UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio542338 audio;

	Audio542338_UnableToGetTrackInfoRunnable( final Audio542338 audio )
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
