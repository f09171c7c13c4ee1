/*
 * Drives screen 31's playlist manager by calling onHandleIntent directly with LOAD, EXPAND and
 * CANCEL intents, and collects the local broadcasts it sends. A subclass swaps in Resources whose
 * string arrays come from a static field, so a test can point the manager at a local HTTP server's
 * playlist. Each handled intent is followed by idling the main looper, because local broadcasts
 * are delivered there. The load test reuses one file through three states: fresh, backdated and
 * deleted.
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Screen 31's manager driven by its LOAD / EXPAND / CANCEL intents. */
@RunWith(RobolectricTestRunner.class)
public class Audio542331_PlaylistManagerTest {

    /**
     * Actions and broadcasts use this per-screen prefix followed by "action." or "broadcast.";
     * extras use the shared prefix below, which has no screen part.
     */
    private static final String PREFIX = "com.selratia.sada_najran.Audio542331.PlaylistManager.";
    private static final String EXTRA = "com.selratia.sada_najran.PlaylistManager.extra.";
    private static final String FILE = "Audio542331_playlist.json";

    /** The screen's four track arrays, under the ids 1 to 4. */
    static String[][] arrays;

    /** The manager reading its track arrays from {@link #arrays}. */
    public static class Manager extends Audio542331_PlaylistManager {
        /**
         * Each call builds a new Resources over the real assets and configuration and replaces
         * only getStringArray. It maps id n to arrays[n - 1], so any id outside 1 to 4 throws.
         */
        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    private Manager manager;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        manager = Robolectric.setupService(Manager.class);
        IntentFilter filter = new IntentFilter();
        // Adding the default category keeps broadcasts that carry it matching this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Clears earlier broadcasts, runs the action on the test thread, then idles the main looper to
     * deliver what was sent. It returns the first broadcast, so an action that sends none fails
     * with an index error.
     */
    private Intent handle(String action, Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent.setAction(PREFIX + "action." + action));
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(0);
    }

    private Intent load() {
        return handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE));
    }

    private static String name(Intent broadcast) {
        // Strips the prefix and "broadcast." to leave the bare name, for example PLAYLIST_LOADED.
        return broadcast.getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    @Test
    public void loadAcceptsAFreshFileOnly() throws Exception {
        // Writes a two-track remote playlist with id p31 through the loader, so the file has the
        // loader's format and a current timestamp.
        new Playlist.PlaylistLoader(PlaylistTest.playlist("p31", "remote", "a", "remote", "b")).save(manager, FILE);
        Intent loaded = load();
        assertEquals("PLAYLIST_LOADED", name(loaded));
        assertEquals("p31", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio542331_PlaylistManager.getStatus(manager));
        assertEquals(2, Audio542331_PlaylistManager.getCurrentPlaylist().size());

        File file = manager.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by two days (2 * 86,400,000 ms), so the same file is now
        // expected to count as stale.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Intent stale = load();
        assertEquals("PLAYLIST_NOT_LOADED", name(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // Once the file is gone, the status is expected to change from STALE to NOT_FOUND.
        assertTrue(file.delete());
        Intent missing = load();
        assertEquals("PLAYLIST_NOT_LOADED", name(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBroadcastsTheExpandedPlaylistAndSavesIt() throws Exception {
        // Serves the M3U body from a local server; the finally block stops it even when an
        // assertion fails.
        HttpServer server = PlaylistTest.serve(PlaylistTest.M3U);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            // Arrays 1 to 4 hold files, titles, descriptions and track types, matching the four
            // res-id extras below. They describe one asset track and one playlist URL on the local
            // server.
            arrays = new String[][] {{"intro.mp3", url}, {"Intro", "Show"}, {"", ""}, {"asset", "playlist"}};
            Audio542331_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p31", null).build());
            Intent expanded = handle("EXPAND", new Intent()
                    .putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                    .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals("PLAYLIST_EXPANDED", name(expanded));
            assertEquals("p31", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Saving after expanding sends a second broadcast, after PLAYLIST_EXPANDED.
            assertEquals("PLAYLIST_SAVED", name(broadcasts.get(1)));
            // The URL's list is expanded into its entries, giving four tracks in all.
            assertEquals(4, Audio542331_PlaylistManager.getCurrentPlaylist().size());
        } finally {
            server.stop(0);
        }
        // Reads the saved file back after the server has stopped, so the title must come from the
        // file.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(manager, FILE);
        // Index 1 is the first track taken from the served list.
        assertEquals("Radio One", loader.getPlaylist(manager).getItem(1).title);
    }

    @Test
    public void cancelStopsTheNextExpansion() {
        // CANCEL goes to onStartCommand, not onHandleIntent. The EXPAND handled afterwards is
        // expected to report CANCELLED_EXPANDING through an ERROR broadcast.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Audio542331_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p31", null).build());
        Intent error = handle("EXPAND", new Intent());
        assertEquals("ERROR", name(error));
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }
}
