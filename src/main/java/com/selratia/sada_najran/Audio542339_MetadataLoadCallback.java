/*
 * Passes a successful metadata download and its item to handleTrackInfoResult. On error, only
 * codes -3 and -1 keep the html in lastBadHtml.
 */
package com.selratia.sada_najran;

final class Audio542339_MetadataLoadCallback implements MetadataFetchTask.ResultCallback {
	final Audio542339 outer;
	final AudioItem item;
	Audio542339_MetadataLoadCallback(Audio542339 audio, AudioItem audioItem) { outer = audio; item = audioItem; }
	@Override
	public final void onResult(DownloadResult result) {
		outer.handleTrackInfoResult(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		outer.lastBadHtml = html;
	}
}
