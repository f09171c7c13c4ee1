/*
 * Runs once per screen that ScreenHost.screens() lists, checking that a track's row shows the
 * cached marker only once AudioCacheService holds the file. The first opening confirms row 1 has
 * no marker. A download of the remote URL is then started and the service loop runs until the item
 * reports DOWNLOADED. The screen is torn down and opened afresh, and the test waits for row 1's
 * marker while rows 0 and 2 stay hidden.
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collection;

/** Each screen binds the cache service, and its rows show what the cache holds. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheJobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.screens();
    }

    private final Class<? extends Activity> screen;
    private ScreenHost host;

    public CacheJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns the visibility of the row_cached view in the given row, View.GONE or View.VISIBLE in
     * these checks.
     */
    private static int marker(Activity activity, int row) {
        return ScreenHost.row(activity, row).findViewById(R.id.row_cached).getVisibility();
    }

    @Test
    public void rowsShowTheTrackTheCacheHolds() throws Exception {
        ActivityController<? extends Activity> controller = host.openWithTracks(host.open(screen), screen);
        assertEquals(View.GONE, marker(controller.get(), 1));
        AudioCacheService cache = host.services.get(AudioCacheService.class);
        // Only row 1 is expected to gain the marker, so this URL must be the one row 1's track
        // uses.
        String remote = "http://localhost:8089/audio/remote.mp3";
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class);
        download.putExtra(AudioCacheService.EXTRA_FROM_URI, remote);
        host.app.startService(download);
        // until() keeps running service work until the condition holds, because the download
        // completes asynchronously.
        host.services.until(() -> cache.getItem(remote).state == CacheItem.CacheState.DOWNLOADED);
        // The first screen is fully destroyed so that the second opening reads the cache state
        // from scratch rather than reusing old rows.
        controller.pause().stop().destroy();

        Activity activity = host.openWithTracks(screen);
        // The marker can appear after the rows are first drawn, so the test waits for it instead
        // of asserting at once.
        host.services.until(() -> marker(activity, 1) == View.VISIBLE);
        assertEquals(View.GONE, marker(activity, 0));
        assertEquals(View.GONE, marker(activity, 2));
    }
}
