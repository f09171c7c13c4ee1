/*
 * Parameterized Robolectric tests that drive each audio screen listed by MainActivity.SCREENS
 * through its user-facing jobs, one test class instance per screen. Each test gets a fresh
 * ScreenHost in setUp, which starts the local server, points MediaPlayer at a 60-second duration
 * and binds the audio services. Tests act through clicks and menus, then call host.services.until
 * to deliver started services and run the main looper until a condition holds, failing after 10 s.
 * tearDown must run after every test so the host's port, services and tmpdir setting are released
 * before the next host is built.
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The audio screens' jobs (start, playlist, playback, shuffle and repeat, refresh, share), one test each, on every screen the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The name pattern labels each run with the screen class it was given.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.screens();
    }

    /**
     * Set from the single element of each parameter array that ScreenHost.screens() builds.
     */
    private final Class<? extends Activity> screen;
    private ScreenHost host;

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        // Restores java.io.tmpdir, destroys every live service and stops the server at once.
        host.stop();
    }

    @Test
    public void launcherOpensTheScreenAndUpReturns() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher row index is the class's position in SCREENS, so this relies on the
        // launcher listing screens in that order.
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
        // getView with no convertView builds a fresh row view; the cast assumes each launcher row
        // is itself a TextView.
        assertEquals(host.title(screen), ((TextView) ((android.app.ListActivity) home).getListView().getAdapter()
                .getView(row, null, null)).getText().toString());
        shadowOf(((android.app.ListActivity) home).getListView()).performItemClick(row);
        assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Activity activity = host.open(screen).get();
        // android.R.id.home is the up button; the screen is expected to start MainActivity in
        // answer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playlistShowsTheScreensTracks() throws Exception {
        // openWithTracks waits until the row count and titles match, with each playlist entry
        // shown as the served M3U title.
        Activity activity = host.openWithTracks(screen);
        assertEquals(host.expectedTitles(screen), host.rowTitles(activity));
    }

    @Test
    public void aSavedPlaylistThatIsNoPlaylistLeavesTheScreenFreeToListItsTracks() throws Exception {
        // AudioService has the manager load the file while no screen is open.
        String name = screen.getSimpleName();
        // A file holding only '{' exists but cannot be read as a playlist; mode 0 is MODE_PRIVATE.
        try (OutputStream out = host.app.openFileOutput(name + "_playlist.json", 0)) {
            out.write('{');
        }
        String manager = "com.selratia.sada_najran." + name + ".PlaylistManager.";
        List<Intent> answers = new ArrayList<>();
        // IntentFilter matching rejects an intent carrying a category the filter lacks, so the
        // default category is added for broadcasts that carry it.
        IntentFilter filter = new IntentFilter(manager + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        // startService only queues the intent; the manager class is found by naming convention,
        // screen name plus "_PlaylistManager", and until below delivers it.
        host.app.startService(new Intent(manager + "action.LOAD", null, host.app, Class.forName(screen.getName() + "_PlaylistManager"))
                .putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", name + "_playlist.json"));
        host.services.until(() -> !answers.isEmpty());
        assertEquals("ERROR_LOADING", answers.get(0).getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS"));
        // After the failed load the screen must still list the tracks from its arrays.
        assertEquals(host.expectedTitles(screen), host.rowTitles(host.openWithTracks(screen)));
    }

    @Test
    public void playbackFromARowWithPauseSeekNextPreviousAndStop() throws Exception {
        Activity activity = host.openWithTracks(screen);
        AudioService service = host.services.get(AudioService.class);
        host.row(activity, 0).performClick();
        host.services.until(service::isPlaying);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(host.expectedTitles(screen).get(0), text(activity, R.id.track_title));
        // 1:00 comes from the 60000 ms duration ScreenHost gives every MediaPlayer source.
        assertEquals("1:00", text(activity, R.id.time_total));

        activity.findViewById(R.id.pause).performClick();
        host.services.until(service::isPaused);
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Advancing the looper 600 ms lets the blink toggle run; only a change of visibility is
        // checked.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotEquals("the paused time blinks", before, time.getVisibility());
        activity.findViewById(R.id.play).performClick();
        host.services.until(service::isPlaying);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands in for a drag to 30000 ms; the position
        // is allowed 500 ms of drift.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition(), 500);
        assertEquals("0:30", text(activity, R.id.time_current));

        activity.findViewById(R.id.next).performClick();
        // Next then previous expects indexes 1 and then 0, so each screen needs at least two
        // tracks.
        host.services.until(() -> service.getPlaylist().getCurrentIndex() == 1 && service.isPlaying());
        activity.findViewById(R.id.prev).performClick();
        host.services.until(() -> service.getPlaylist().getCurrentIndex() == 0 && service.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.services.until(service::isStopped);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With playback stopped there is no current track, so the menu item answers with a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTrackTheLaunchAskedForPlaysAndIsNotRestartedWhenTheScreenIsRecreated() throws Exception {
        // AutoPlayTrack 1 asks the screen to play the second row on launch.
        Intent launch = new Intent(host.app, screen).putExtra("AutoPlayTrack", 1);
        ActivityController<? extends Activity> controller = host.openWithTracks(
                Robolectric.buildActivity(screen, launch).setup(), screen);
        AudioService service = host.services.get(AudioService.class);
        host.services.until(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
        // If recreation restarted the track, the position would fall back near 0 and the final
        // check would fail.
        service.seekTo(30000);
        controller.recreate();
        // Delivers whatever the recreated screen started.
        host.services.run();
        assertEquals(30000, service.getPosition(), 500);
    }

    @Test
    public void shuffleAndRepeatAreSetAndKeptAcrossARestart() throws Exception {
        ActivityController<? extends Activity> controller = host.openWithTracks(host.open(screen), screen);
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(controller.get().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals(controller.get().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
        // Destroying the screen fully makes the next open read shuffle and repeat back from where
        // they were kept.
        controller.pause().stop().destroy();

        // optionsMenu both creates and prepares the menu, so checked states reflect the kept
        // settings.
        Menu menu = host.optionsMenu(host.open(screen).get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsAnExpandablePlaylistAgain() throws Exception {
        Activity activity = host.openWithTracks(screen);
        Menu menu = host.optionsMenu(activity);
        // A screen with no playlist entry has nothing to expand and must not offer refresh.
        if (!host.isExpandable(screen)) {
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        // The served playlist now names a new title, which can only appear if refresh fetches the
        // M3U again.
        host.servedTitle = "Newer track";
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.services.until(() -> host.rowTitles(activity).contains("Newer track"));
    }

    @Test
    public void shareFromTheOptionsMenuAndFromARow() throws Exception {
        Activity activity = host.openWithTracks(screen);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Sharing goes through startActivity, which Robolectric records as the next started
        // activity.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.listening_to, host.expectedTitles(screen).get(0)),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1's share text is only checked to contain its title, not matched in full.
        host.contextItem(activity, 1, R.string.audio_context_menu_share);
        shared = shadowOf(activity).getNextStartedActivity();
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(host.expectedTitles(screen).get(1)));
    }

    /**
     * Reads the shown text of a TextView on the screen by id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
