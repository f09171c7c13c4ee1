/*
 * Feeds screen 44's manager a playlist file holding text that is not a playlist, then checks the
 * LOAD result. It expects exactly one PLAYLIST_NOT_LOADED broadcast and the ERROR_LOADING status
 * rather than FRESH. The file is written with openFileOutput under the name the load intent
 * carries, in the app's private files.
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Screen 44's manager: a playlist file that can't be read is not taken as a fresh playlist. */
@RunWith(RobolectricTestRunner.class)
public class Audio542344_PlaylistManagerTest {

    private static final String PREFIX = "com.selratia.sada_najran.Audio542344.PlaylistManager.";
    private static final String EXTRA = "com.selratia.sada_najran.PlaylistManager.extra.";

    @Test
    public void unreadableFileIsNotLoadedNorFresh() throws Exception {
        Audio542344_PlaylistManager manager = Robolectric.setupService(Audio542344_PlaylistManager.class);
        try (FileOutputStream out = manager.openFileOutput("Audio542344_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        List<String> heard = new ArrayList<>();
        // Listens for both outcomes, so a PLAYLIST_LOADED sent by mistake would also land in the
        // list.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action without the prefix, for example
                // broadcast.PLAYLIST_NOT_LOADED.
                heard.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        manager.onHandleIntent(Audio542344_PlaylistManager.createLoadIntent(manager, "Audio542344_playlist.json"));
        // Delivers the local broadcasts, which are posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Comparing the whole list's text requires exactly one broadcast and rules out a second.
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED]", heard.toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio542344_PlaylistManager.getStatus(manager));
    }
}
