package com.selratia.sada_najran;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's SHOUTcast v1 status page (/7.html) and reports it parsed. A page
 * that can't be used goes to onError with the stream's URL, on the worker thread, and then
 * DownloadResult.empty() is reported.
 */
class MetadataFetchTask extends TrackInfoLoader<String, DownloadResult> {

    /**
     * onResult runs on the main thread. onError gets the stream URL and -1 (not a status page)
     * or -3 (the page could not be fetched).
     */
    interface ResultCallback {
        void onResult(DownloadResult result);

        void onError(String url, int code);
    }

    private final ResultCallback callback;

    MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        String page;
        try {
            // MalformedURLException is an IOException, so a bad stream URL is reported as -3.
            URL stream = new URL(urls[0]);
            // The status page is on the stream's own host and port. A port of -1 (none in the URL)
            // keeps the protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast v1 sends the stream itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onError(urls[0], -3);
            return DownloadResult.empty();
        }
        // The body is "current,status,peak,max,unique,bitrate,song title", inside <html><body>.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length == 7) {
            try {
                int[] n = new int[6];
                for (int i = 0; i < 6; i++) {
                    // Spaces around numbers are allowed. A field that isn't a number means it is
                    // not a status page, reported as -1.
                    n[i] = Integer.parseInt(fields[i].trim());
                }
                return new DownloadResult(n[0], n[1], n[2], n[3], n[4], n[5], fields[6]);
            } catch (NumberFormatException e) {
                // Not a status page: reported below.
            }
        }
        callback.onError(urls[0], -1);
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // Runs on the main thread even after onError, then with the empty result.
        callback.onResult(result);
    }
}
