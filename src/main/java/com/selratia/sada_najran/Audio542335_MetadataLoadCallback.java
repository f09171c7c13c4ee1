/*
 * Passes a MetadataFetchTask result for one AudioItem to Audio542335.showTrackInfo; errors only
 * update lastBadHtml.
 */
package com.selratia.sada_najran;

final class Audio542335_MetadataLoadCallback implements MetadataFetchTask.ResultCallback {
	final Audio542335 owner;
	final AudioItem item;

	Audio542335_MetadataLoadCallback(Audio542335 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public void onError(String html, int errorCode) {
		// Other error codes are ignored without notifying the owner.
		if((errorCode == -3) || (errorCode == -1)) {
			this.owner.lastBadHtml = html;
		}
	}
}
