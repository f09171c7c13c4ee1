/*
 * Result callback for one item's metadata fetch. A result goes straight to owner.showTrackInfo for
 * that item. An error only stores its text in owner.lastBadHtml, and only for codes -1 and -3;
 * other codes are dropped.
 */
package com.selratia.sada_najran;

final class Audio542337_MetadataLoadCallback implements MetadataFetchTask.ResultCallback {
	Audio542337_MetadataLoadCallback(Audio542337 a, AudioItem ai) {
		this.owner = a;
		this.audioItem = ai;
	}

	private final Audio542337 owner;
    private final AudioItem audioItem;
	
    @Override
    public final void onResult(DownloadResult downloadResult) {
        owner.showTrackInfo(audioItem, downloadResult);                
    }

    @Override
    public final void onError(String what, int code) {
		if(code == -3 || code == -1) {
            // Remember the input that failed
            owner.lastBadHtml = what;
        }
    }
}
