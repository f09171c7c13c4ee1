package com.selratia.sada_najran;

/**
 * Metadata fetch callback bound to one track item and its activity.
 */
final class Audio542331_MetadataLoadCallback implements MetadataFetchTask.ResultCallback {

    final Audio542331 this$0;

    final AudioItem val$item;

    @Override
    public final void onError(String response, int responseCode) {
    	switch (responseCode) {
    	// Only codes -3 and -1 keep the response text; all other codes are ignored.
    	case -3:
    	case -1:
    		this$0.lastBadHtml = response;
    		break;
    	default:
    		break;
    	}
    }
	
	

    Audio542331_MetadataLoadCallback(Audio542331 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
    	this$0.showTrackInfo(val$item, result);
    }
}
