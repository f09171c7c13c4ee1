package com.selratia.sada_najran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, from its file descriptor (which it closes), and reports them
 * on the main thread; when the asset can't be read it runs onFailure instead.
 */
class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;
    private final Runnable onFailure;

    AssetInfoTask(TrackInfoCallback callback, Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    /**
     * Runs off the main thread and reads only files[0]; a RuntimeException from the retriever
     * becomes a null result.
     */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset out of the package file, since the descriptor
            // covers the whole file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // Nothing is left to do with them.
            }
        }
    }

    /**
     * Runs on the main thread; a null info, from an asset that couldn't be read, goes to
     * onFailure.
     */
    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callback.onTrackInfo(info);
        } else {
            onFailure.run();
        }
    }
}
