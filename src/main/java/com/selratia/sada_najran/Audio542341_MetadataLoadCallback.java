package com.selratia.sada_najran;

//Hands the fetch result to the activity and keeps the text of some errors
final class Audio542341_MetadataLoadCallback implements MetadataFetchTask.ResultCallback {
	/**
	 * Result callback for a metadata fetch on the given item.
	 */
	final Audio542341 outer;
	final AudioItem item;
	Audio542341_MetadataLoadCallback(Audio542341 p1, AudioItem audioitem) {
		outer = p1;
		item = audioitem;
	}
	@Override
	public final void onResult(DownloadResult result) {
		// A result is passed on with the item that the fetch was started for.
		outer.showStreamTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int type) {
		// Only error types -3 and -1 keep the error text in lastBadHtml. Other types are ignored.
		switch (type) {
		case -3:
		case -1:
			// A later kept error overwrites this text.
			outer.lastBadHtml = error;
			break;
		default:
			break;
		}
	}
}
