/*
 * Routes a MetadataFetchTask outcome for one AudioItem back to Audio542333: a result goes to
 * showTrackInfo with the same item, while an error only records its text.
 */
package com.selratia.sada_najran;

final class Audio542333_MetadataLoadCallback implements MetadataFetchTask.ResultCallback
{
    final com.selratia.sada_najran.AudioItem item;
    final Audio542333 audio;
    
    Audio542333_MetadataLoadCallback(final Audio542333 audio, final com.selratia.sada_najran.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult downloadResult) {
        this.audio.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 store the text; any other code is dropped silently.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
