/*
 * Sends a downloaded result and its item to showTrackInfoDialog. On error, codes -1 and -3 keep
 * the response in lastBadHtml; any other code changes nothing.
 */
package com.selratia.sada_najran;

final class Audio542344_MetadataLoadCallback implements MetadataFetchTask.ResultCallback {
    Audio542344_MetadataLoadCallback(Audio542344 audio542344, AudioItem audioItem) {
        this.activity = audio542344;
        this.item = audioItem;
    }
    
    final Audio542344 activity;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult downloadresult) {
        activity.showTrackInfoDialog(item, downloadresult);
    }

    @Override
    public final void onError(String response, int errorCode) {
        switch (errorCode) {
        case -1:
        case -3:
            activity.lastBadHtml = response;
            break;
        }
    }
}
