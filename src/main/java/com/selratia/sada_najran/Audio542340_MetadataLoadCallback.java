/*
 * Hands a downloaded result and its item to showTrackInfo. On error, only codes -3 and -1 store
 * the html in lastBadHtml; other codes are dropped silently.
 */
package com.selratia.sada_najran;

final class Audio542340_MetadataLoadCallback implements MetadataFetchTask.ResultCallback
{
	final Audio542340 outer;
	final AudioItem item;

	Audio542340_MetadataLoadCallback(Audio542340 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	// Implementation of MetadataFetchTask.ResultCallback interface

	@Override
	public final void onResult(DownloadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int exceptionType)
	{
		if (exceptionType == -3 || exceptionType == -1)
		{
			outer.lastBadHtml = html;
		}
	}
}
