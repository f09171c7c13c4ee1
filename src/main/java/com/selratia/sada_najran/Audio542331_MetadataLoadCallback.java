/*
 * Routes a stream metadata lookup for one item back to the screen: a result goes to showTrackInfo
 * with that item, while an error with code -3 or -1 keeps the response in lastBadHtml and other
 * codes are ignored.
 */
package com.selratia.sada_najran;

final class Audio542331_MetadataLoadCallback implements MetadataFetchTask.ResultCallback {

    final Audio542331 audio;

    final AudioItem item;

    @Override
    public final void onError(String response, int responseCode) {
    	switch (responseCode) {
    	case -3:
    	case -1:
    		audio.lastBadHtml = response;
    		break;
    	default:
    		break;
    	}
    }
	
	

    Audio542331_MetadataLoadCallback(Audio542331 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
    	audio.showTrackInfo(item, result);
    }
}
