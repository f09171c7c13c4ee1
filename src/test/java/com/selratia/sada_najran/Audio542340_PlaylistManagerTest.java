/*
 * Checks that screen 40's manager, when it expands while a playlist is current, carries that
 * playlist's current index, shuffle mode and repeat mode over to the expanded one. The old
 * playlist is built from the same four resource arrays that the EXPAND intent names. That way only
 * the carried state tells the old playlist from the new one.
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Screen 40's manager: EXPAND first inherits the old playlist's state. */
@RunWith(RobolectricTestRunner.class)
public class Audio542340_PlaylistManagerTest {

    @Test
    public void expandKeepsTheOldPlaylistsTrackAndModes() throws Exception {
        ScreenHost host = new ScreenHost();
        Audio542340_PlaylistManager manager = Robolectric.setupService(Audio542340_PlaylistManager.class);
        Playlist old = new Playlist.PlaylistExpander("p40", "Forty").addTracks(manager,
                R.array.Audio542340_track_files, R.array.Audio542340_track_titles,
                R.array.Audio542340_track_descriptions, R.array.Audio542340_track_types).build();
        // Sets an index and both modes to the values that the assertions below expect to survive
        // expansion.
        old.setCurrentIndex(2);
        old.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        old.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio542340_PlaylistManager.setCurrentPlaylist(old);
        String extra = "com.selratia.sada_najran.PlaylistManager.extra.";
        manager.onHandleIntent(new Intent(Audio542340_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Audio542340_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio542340_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio542340_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio542340_track_types));

        Playlist expanded = Audio542340_PlaylistManager.getCurrentPlaylist();
        // The status is checked before host.stop().
        assertEquals(PlaylistStatus.EXPANDED, Audio542340_PlaylistManager.readStatus(manager));
        host.stop();
        // Four tracks come from the resource arrays, so index 2 is still in range.
        assertEquals(4, expanded.size());
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
    }
}
