package com.selratia.sada_najran;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, from its URL, and reports them on the main thread; when the
 * file can't be read it runs onFailure instead.
 */
class RemoteInfoTask extends TrackInfoLoader<String, TrackInfo> {

    private final TrackInfoCallback callback;
    private final Runnable onFailure;

    RemoteInfoTask(TrackInfoCallback callback, Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map means the request sends no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both paths, so the retriever is always released.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callback.onTrackInfo(info);
        } else {
            onFailure.run();
        }
    }
}
