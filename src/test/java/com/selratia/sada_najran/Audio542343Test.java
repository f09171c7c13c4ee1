/*
 * Checks that on screen 43, showing track info restarts the blinking of the current-time view, and
 * only while playback is paused. A row is played, track info is opened and the time view is
 * sampled over a second. The same is then repeated after pausing.
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Screen 43's own track-info path: its callbacks restart the paused time's blinking, and only while paused. */
@RunWith(RobolectricTestRunner.class)
public class Audio542343Test {

    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void trackInfoKeepsThePausedTimeBlinkingAndAPlayingTimeSteady() throws Exception {
        Audio542343 activity = (Audio542343) host.openWithTracks(Audio542343.class);
        AudioService service = host.services.get(AudioService.class);
        View time = activity.findViewById(R.id.time_current);
        host.row(activity, 1).performClick();
        // Waits on the service's own state, so track info opens only once playback is really
        // running.
        host.services.until(service::isPlaying);
        showTrackInfo(activity);
        // While playing, every sample is expected to be VISIBLE.
        assertEquals(Collections.singleton(View.VISIBLE), visibilities(time));

        activity.findViewById(R.id.pause).performClick();
        host.services.until(service::isPaused);
        showTrackInfo(activity);
        // While paused, blinking is expected to show two distinct visibilities within the second.
        assertEquals(2, visibilities(time).size());
    }

    /** The visibilities the view shows over a second. */
    private static Set<Integer> visibilities(View view) {
        // Samples after each of ten 100 ms steps of main-looper time; a set with one entry means
        // the view held steady.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            seen.add(view.getVisibility());
        }
        return seen;
    }

    /** Opens the asset row's track info and waits for its dialog; the dialog is closed first if open. */
    private void showTrackInfo(Audio542343 activity) throws InterruptedException {
        // A dialog still open from the first call is closed and the flag reset, so the wait below
        // sees the flag set again by the new dialog.
        if (activity.showingTrackInfo) {
            ShadowDialog.getLatestDialog().dismiss();
            activity.showingTrackInfo = false;
        }
        host.contextItem(activity, 0, R.string.audio_context_menu_track_info);
        host.services.until(() -> activity.showingTrackInfo);
    }
}
