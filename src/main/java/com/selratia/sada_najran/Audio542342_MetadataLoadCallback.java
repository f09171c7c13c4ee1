/*
 * Hands a downloaded result and its item to showTrackInfo. On error codes -3 and -1 the html goes
 * to lastHtml; any other code is ignored.
 */
package com.selratia.sada_najran;

final class Audio542342_MetadataLoadCallback implements MetadataFetchTask.ResultCallback {

	final Audio542342 audio;
	final AudioItem item;

	Audio542342_MetadataLoadCallback(Audio542342 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				this.audio.lastHtml = html;
				break;
		}
	}

}
