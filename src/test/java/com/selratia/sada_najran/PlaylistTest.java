/*
 * Tests Playlist: building tracks from parallel arrays through PlaylistExpander, expanding an M3U
 * row fetched from a local HTTP server, saving and loading with PlaylistLoader, and moving through
 * tracks under each repeat and shuffle mode. A fresh server serving M3U is started before each
 * test and stopped after it. The static serve() and playlist() helpers are package-visible, and
 * AudioServiceTest also builds its playlists with playlist().
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three entries: a live entry with duration -1 titled "Radio One", "ep2.mp3" titled "Episode
     * 2", and "ep3.mp3" with no EXTINF line. The expansion test expects the relative names to be
     * resolved against the list's URL and the untitled entry to take the playlist row's own title
     * and description.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1:1/live\n"
            + "#EXTINF:215,Episode 2\nep2.mp3\nep3.mp3\n";

    private HttpServer server;
    private String base;

    /** Serves M3U at /list.m3u (404 elsewhere) from 127.0.0.1. */
    static HttpServer serve(final String m3u) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /list.m3u is found; anything else, such as /gone.m3u, gets a 404
            // with no body.
            boolean found = exchange.getRequestURI().getPath().equals("/list.m3u");
            byte[] body = (found ? m3u : "").getBytes("UTF-8");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            // Closing the response body ends the exchange, so try-with-resources finishes each
            // reply.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static Playlist playlist(String id, String... typesAndNames) {
        int n = typesAndNames.length / 2;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = typesAndNames[2 * i];
            titles[i] = typesAndNames[2 * i + 1];
            files[i] = types[i].equals("asset") ? titles[i] + ".mp3" : "http://127.0.0.1:1/" + titles[i] + ".mp3";
            descriptions[i] = "about " + titles[i];
        }
        // build() returns null when expansion failed or was cancelled, as
        // failedOrCancelledExpansionGivesNoPlaylist shows, so callers here rely on expansion of
        // non-playlist types succeeding.
        return new Playlist.PlaylistExpander(id, "Title").expand(files, titles, descriptions, types).build();
    }

    @Before
    public void startServer() throws Exception {
        server = serve(M3U);
        // base carries the port chosen for this test's server, so URLs built from it reach only
        // this server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void buildsTracksOfEachKindFromArrays() {
        Playlist playlist = playlist("p", "asset", "a", "remote", "b", "stream", "c");
        assertEquals(3, playlist.size());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(0).isAsset());
        // A remote track counts as cacheable and a live stream does not; an index lookup by URI
        // finds the remote track at 1.
        assertTrue(playlist.getItem(1).isCacheable());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertFalse(playlist.getItem(2).isCacheable());
        assertEquals("about b", playlist.getItem(1).description);
        assertEquals(1, playlist.indexOfUri("http://127.0.0.1:1/b.mp3"));
    }

    @Test
    public void expandingReplacesAPlaylistFileByItsTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "Title");
        // Two rows become four tracks: 0 the asset intro, then the three M3U entries at 1 (Radio
        // One), 2 (ep2) and 3 (ep3, titled "Show" from the row).
        Playlist playlist = expander.expand(new String[] {"intro.mp3", base + "/list.m3u"},
                new String[] {"Intro", "Show"}, new String[] {"", "weekly"}, new String[] {"asset", "playlist"}).build();
        // The expander is no longer running once build() has returned.
        assertFalse(expander.isRunning());
        assertEquals(4, playlist.size());
        AudioItem live = playlist.getItem(1);
        assertEquals("Radio One", live.title);
        assertTrue(live.type.isLiveStream());
        assertEquals(base + "/ep2.mp3", playlist.getItem(2).uri);
        assertEquals("Episode 2", playlist.getItem(2).title);
        assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(2).type);
        assertEquals("Show", playlist.getItem(3).title);
        assertEquals("weekly", playlist.getItem(3).description);
    }

    @Test
    public void failedOrCancelledExpansionGivesNoPlaylist() {
        // /gone.m3u gets a 404, and the failed fetch makes build() return null.
        assertNull(new Playlist.PlaylistExpander("p", "t").expand(new String[] {base + "/gone.m3u"},
                new String[] {"x"}, new String[] {"x"}, new String[] {"playlist"}).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("p", "t");
        // Cancelling before expand() leaves the expander cancelled, and build() then gives null
        // even though the list could be fetched.
        cancelled.cancel();
        cancelled.expand(new String[] {base + "/list.m3u"}, new String[] {"x"}, new String[] {"x"}, new String[] {"playlist"});
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.build());
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = playlist("p", "asset", "a", "stream", "b");
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The saved timestamp is expected to fall between this reading and the clock reading taken
        // after the load.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.getPlaylist(context);
        // The loaded copy must count as the same playlist and as identical to the original, yet
        // matches() must report false for it.
        assertTrue(loaded.isSamePlaylist(playlist));
        assertFalse(loaded.matches(playlist));
        assertTrue(loaded.isIdentical(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.getItem(1).type.isLiveStream());

        // Loading a file that was never saved must throw FileNotFoundException rather than report
        // a failure through hasFailed().
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("p", "remote", "a", "remote", "b", "remote", "c");
        // The playlist starts with repeat off, so at the last index advance() returns false for
        // both reasons and the index stays at 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK repeats the same index when a track ends, but a manual advance still moves on,
        // from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps forward from 2 to 0 and previous() wraps back from 0 to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // With repeat off, previous() at index 0 stays at 0 instead of wrapping.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist("p", "remote", "a", "remote", "b", "remote", "c", "remote", "d", "remote", "e");
        // Shuffle starts from index 3, so the current track is the first of the shuffled order.
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        // advance() returns false at the end of the shuffled order. The add() check fails on any
        // repeated index, and the size check then proves that all five were visited.
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, played.size());
        int last = playlist.getCurrentIndex();
        // Going back one step and then forward one step must land on the same track, so previous()
        // and advance() walk the same shuffled order.
        playlist.previous();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
    }
}
