/*
 * Starts a local HTTP server that serves only /7.html and runs MetadataFetchTask on a "/stream"
 * URL on the same host and port. The task's callbacks append to a shared list that the tests
 * inspect. fetch() blocks on the background work, then idles the main looper so callbacks posted
 * there have run before any assertion. A parsed page gives one DownloadResult. A page that can't
 * be used gives an onError entry with the stream URL and a code, followed by the shared empty
 * result.
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

    private HttpServer server;
    private final List<Object> reported = new ArrayList<>();

    /** Serves page as /7.html (404 when null), fetches the status of a stream on that server. */
    private String fetch(final String page) throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below to build the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // For HttpExchange, a length of -1 means no body is sent, so the 404 case answers with
            // headers only.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
            @Override
            public void onResult(DownloadResult result) {
                reported.add(result);
            }

            @Override
            public void onError(String url, int code) {
                reported.add(url + " " + code);
            }
        });
        // get() waits up to 10 seconds for the background work, and the idle then runs the result
        // callbacks on the main thread.
        task.execute(stream).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return stream;
    }

    /**
     * fetch() assigns the server, so each test must call fetch() before this runs.
     */
    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void statusPageIsParsed() throws Exception {
        // The first six comma fields map to current listeners 3, status 1, peak 9, max 100, unique
        // 2 and bitrate 128. The title is everything after the sixth comma, so "Artist - Song,
        // Live" keeps its own comma.
        fetch("<html><body>3,1,9,100,2,128,Artist - Song, Live</body></html>");
        assertEquals(1, reported.size());
        DownloadResult r = (DownloadResult) reported.get(0);
        assertEquals("3 1 9 100 2 128 Artist - Song, Live", r.currentListeners + " " + r.status + " "
                + r.peakListeners + " " + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate
                + " " + r.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusIsReportedWithTheStreamUrl() throws Exception {
        // A page without the comma list gives code -1 for the stream URL and then the empty
        // result. assertSame requires it to be the single shared instance.
        String stream = fetch("<html><body>Icecast</body></html>");
        assertEquals(stream + " -1", reported.get(0));
        assertSame(DownloadResult.empty(), reported.get(1));
    }

    @Test
    public void pageThatCantBeFetchedIsReportedWithTheStreamUrl() throws Exception {
        // A 404 gives code -3 instead of -1, again followed by the shared empty result.
        String stream = fetch(null);
        assertEquals(stream + " -3", reported.get(0));
        assertSame(DownloadResult.empty(), reported.get(1));
    }
}
