package com.selratia.sada_najran;

/**
 * A live stream server's status, as its status page gives it. empty() is the "no status" result,
 * compared by identity.
 */
class DownloadResult {

    /**
     * Status 0 here, so the empty result reads as offline.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    // The arguments come in the order of the status page's fields.
    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Callers compare against this with ==. A zeroed result built elsewhere is not empty.
     */
    static DownloadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
