/*
 * Forwards a successful metadata download to the activity's showTrackInfo; on an error, only
 * status codes -3 and -1 keep the returned HTML in lastBadHtml, and all other codes are ignored.
 */
package com.selratia.sada_najran;

final class TrackInfoResultCallback implements MetadataFetchTask.ResultCallback {
	final Audio542343 audio;
	final AudioItem item;
	TrackInfoResultCallback(Audio542343 audio, AudioItem item) { this.audio = audio; this.item = item; }
    @Override
    public final void onResult(DownloadResult result) { audio.showTrackInfo(item, result); }
    @Override
    public final void onError(String html, int http_status) {
    	switch (http_status) {
    	case -3:
    	case -1:
    		audio.lastBadHtml = html;
    		break;
    	default:
    		break;
    	}
    }
}
