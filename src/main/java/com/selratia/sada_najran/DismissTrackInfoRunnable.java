package com.selratia.sada_najran;

/** Closes the track info progress dialog (dialog 3) of a screen that has nothing to fetch. */
final class DismissTrackInfoRunnable implements Runnable {

	final Audio542335 audio;

	DismissTrackInfoRunnable(Audio542335 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		// removeDialog also drops the kept dialog, so the next show builds it anew.
		this.audio.removeDialog(3);
	}
}
