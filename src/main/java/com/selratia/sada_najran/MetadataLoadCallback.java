package com.selratia.sada_najran;

/**
 * 
 * This callback class passes the result of a 
 * {@link MetadataFetchTask} for an item on to {@link Audio542334}.
 *
 */
final class MetadataLoadCallback
	implements MetadataFetchTask.ResultCallback {

	final Audio542334 audio;
	final AudioItem item;
	
	MetadataLoadCallback(final Audio542334 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult resultToProcess) {
		audio.showTrackInfo(item, resultToProcess);
	}
	
	@Override
	public final void onError(final String html, final int errorCode) {
		// only these two error codes keep the page that failed
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		audio.lastBadHtml = html;
	}
	
}
