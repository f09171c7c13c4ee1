/*
 * Drives an AudioService that Robolectric creates, by passing intents straight to onStartCommand
 * and idling the main looper, then checks the local broadcasts it sends and its getters. setUp
 * makes every media source report a 1000 ms duration, so idling a little past that ends the
 * current track. A receiver appends each broadcast to a shared list. states() drains that list, so
 * each assertion sees only what was sent since the previous drain. The starting playlist "list"
 * holds three tracks: remote "a" at index 0, stream "b" at 1 and remote "c" at 2.
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven by the intents the screens send; every source plays for one second. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        // MediaInfo(duration, preparationDelay): every source reports 1000 ms and prepares with no
        // delay, which is why getDuration() reads 1000 and endTrack() idles for 1100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.setupService(AudioService.class);
        IntentFilter filter = new IntentFilter();
        // A filter without a category rejects any intent that carries one, so adding the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.selratia.sada_najran.broadcast." + action);
        }
        // The receiver only appends; tests read the list by index and states() clears it, so the
        // order of earlier drains decides what index 0 means.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Replaces whatever playlist the service starts with, so each test begins from the same
        // three known tracks.
        service.setPlaylist(PlaylistTest.playlist("list", "remote", "a", "stream", "b", "remote", "c"));
    }

    /**
     * A negative trackIndex leaves the extra out. That is how pause, stop, next and previous are
     * sent. Idling the main looper after onStartCommand delivers posted work and queued local
     * broadcasts before the caller asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Only STATE_CHANGED broadcasts are kept; every other kind is dropped by the clear
            // below.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.selratia.sada_najran.extra.STATE"));
            }
        }
        broadcasts.clear();
        return states;
    }

    /**
     * 1100 ms is the 1000 ms media duration plus a 100 ms margin, so completion always fires
     * inside the idle.
     */
    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playIsPreparingThenPlaying() {
        // Index 1 is the stream "b". The first three broadcasts are expected in the order track
        // change, now-playing text, then the one carrying PLAYER_TYPE 0, before the states are
        // read.
        send(service.getPlayAction(), 1);
        assertEquals("com.selratia.sada_najran.broadcast.TRACK_CHANGED", broadcasts.get(0).getAction());
        assertEquals("b", broadcasts.get(1).getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT"));
        assertEquals(0, broadcasts.get(2).getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", -1));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("b", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pauseResumeAndStop() {
        send("com.selratia.sada_najran.audio.action.PLAY", 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // PLAY for the already paused index 0 resumes it: the expected states show Paused then
        // Playing with no second Preparing.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        // broadcasts was just emptied by states(), so get(0) below is the broadcast from this
        // seek.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, broadcasts.get(0).getIntExtra("com.selratia.sada_najran.extra.SEEK_POSITION", 0));
        assertEquals(400, service.getPosition());
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertFalse(service.hasTrack());
        // After stop the service reports no track and -1 as the position, not the last played
        // position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Index 2 is the last track; the states() call discards its Preparing and Playing so the
        // next check starts empty.
        send(service.getPlayAction(), 2);
        states();
        send(service.getNextAction(), -1);
        // With the playlist's starting repeat mode, next from the last track changes nothing and
        // broadcasts no state.
        assertEquals(Arrays.asList(), states());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps next from 2 to 0, and previous from 0 back to 2; each move gives one
        // Preparing/Playing pair, four states in all.
        send(service.getNextAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void theEndOfATrackMovesOn() {
        send(service.getPlayAction(), 1);
        // Track 1 ending advances to index 2 and starts playing it without any further intent.
        endTrack();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // ONE_TRACK replays index 2 when it ends. The states are drained first, so only the
        // replay's pair is left to compare.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states();
        endTrack();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the last track ending stops playback instead of moving on.
        endTrack();
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void anUnplayableSourceBroadcastsAnError() {
        // playlist() turns the asset title "Missing" into the file name "Missing.mp3". The test
        // expects the service to fail to play it, send ERROR as its last broadcast and end
        // stopped.
        service.setPlaylist(PlaylistTest.playlist("assets", "asset", "Missing"));
        send(service.getPlayAction(), 0);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.selratia.sada_najran.broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Missing", error.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManager() {
        // The PLAYLIST_ID "other" differs from the loaded "list", so the service has to wait for
        // that playlist. Until then TITLE is what it shows, and the manager prefix sets the names
        // of the broadcasts it listens to.
        Intent play = new Intent("com.selratia.sada_najran.audio.action.PLAY", null, service, AudioService.class)
                .putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", 1)
                .putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", "other")
                .putExtra("com.selratia.sada_najran.extra.TITLE", "Waiting")
                .putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX", "test.PlaylistManager.");
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Waiting", service.getNowPlayingText());
        // Handing over playlist "other" resumes the waiting request at index 1, "y". The three
        // states are the Preparing sent while waiting, then the Preparing and Playing of "y".
        AudioService.onPlaylistLoaded(PlaylistTest.playlist("other", "remote", "x", "remote", "y"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Preparing", "Playing"), states());
        assertEquals("y", service.getCurrentItem().title);

        // The same intent is reused for a third playlist id. The prefix plus
        // "broadcast.PLAYLIST_NOT_LOADED" tells the waiting service it will never arrive, so
        // Preparing is followed by Stopped.
        service.onStartCommand(play.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", "third"), 0, 1);
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("test.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
    }
}
