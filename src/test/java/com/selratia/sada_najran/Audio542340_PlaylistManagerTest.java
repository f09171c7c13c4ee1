package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Screen 40's manager: EXPAND carries the old playlist's descriptive fields over (mended). */
@RunWith(RobolectricTestRunner.class)
public class Audio542340_PlaylistManagerTest {

    @Test
    public void expandKeepsTheOldPlaylistsDescriptiveFields() {
        Audio542340_PlaylistManager manager = Robolectric.setupService(Audio542340_PlaylistManager.class);
        Playlist.PlaylistExpander old = new Playlist.PlaylistExpander("p40", "Forty");
        old.basePath = "base";
        old.artworkPath = "art";
        old.description = "About";
        old.category = "Talk";
        Audio542340_PlaylistManager.setCurrentPlaylist(old.build());
        String extra = "com.selratia.sada_najran.PlaylistManager.extra.";
        manager.onHandleIntent(new Intent(Audio542340_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Audio542340_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio542340_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio542340_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio542340_track_types));

        Playlist expanded = Audio542340_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.EXPANDED, Audio542340_PlaylistManager.readStatus(manager));
        assertEquals(3, expanded.size());
        assertEquals("base", expanded.basePath);
        assertEquals("art", expanded.artworkPath);
        assertEquals("About", expanded.description);
        assertEquals("Talk", expanded.category);
    }
}
