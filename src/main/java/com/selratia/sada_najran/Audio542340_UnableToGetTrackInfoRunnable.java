/*
 * Drops dialog 3 and shows a long toast, with outer as its Context, saying the track info could
 * not be fetched.
 */
package com.selratia.sada_najran;

import android.widget.Toast;

final class Audio542340_UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio542340 outer;

	Audio542340_UnableToGetTrackInfoRunnable(Audio542340 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
