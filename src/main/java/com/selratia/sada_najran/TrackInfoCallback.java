package com.selratia.sada_najran;

/**
 * Receives a file's tags from AssetInfoTask or RemoteInfoTask, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
