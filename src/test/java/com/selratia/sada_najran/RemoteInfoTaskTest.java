/*
 * Registers fake tags or a failure for a URL with Robolectric's ShadowMediaMetadataRetriever, runs
 * RemoteInfoTask on that URL, and checks which of its two callbacks ran. Success records
 * "artist/album/year" and failure records "failed", both into one list, so the string form of the
 * list shows both which callback ran and how many times.
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {

    private final List<String> reported = new ArrayList<>();

    /**
     * get() waits up to 10 seconds for the background read, and the idle then runs the callbacks
     * posted to the main thread.
     */
    private void read(String url) throws Exception {
        new RemoteInfoTask(info -> reported.add(info.artist + "/" + info.album + "/" + info.year),
                () -> reported.add("failed")).execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagsAreReported() throws Exception {
        // The shadow looks metadata up by the data source, so the URL and the empty header map
        // must match what the task sets on the retriever.
        DataSource source = DataSource.toDataSource("http://127.0.0.1/a.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        read("http://127.0.0.1/a.mp3");
        assertEquals("[Artist/Album/1999]", reported.toString());
    }

    @Test
    public void unreadableFileRunsOnFailure() throws Exception {
        // Setting this source throws, and the test expects only the failure callback to run, with
        // nothing partial reported.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("http://127.0.0.1/b.mp3", new HashMap<>()), new IllegalArgumentException());
        read("http://127.0.0.1/b.mp3");
        assertEquals("[failed]", reported.toString());
    }
}
