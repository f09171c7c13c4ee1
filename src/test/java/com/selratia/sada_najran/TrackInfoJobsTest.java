package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/** Track info from a row's context menu (row 0 an asset, 1 a remote file, 2 a live stream), on every screen the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoJobsTest {

    /**
     * The order sets the indices used by the tests: 0 title, 1 artist, 2 album, 3 year, 4
     * shoutcast, 5 description.
     */
    private static final int[] FIELDS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.screens();
    }

    private final Class<? extends Activity> screen;
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public TrackInfoJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        controller = host.openWithTracks(host.open(screen), screen);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Asks for a row's track info and returns the visible fields of the dialog that answers. */
    private List<String> trackInfo(int row) throws InterruptedException {
        ScreenHost.contextItem(activity, row, R.string.audio_context_menu_track_info);
        // Only a showing dialog that contains title_text counts. Other dialogs are ignored.
        host.services.until(() -> dialog() != null && dialog().isShowing());
        Dialog dialog = dialog();
        // Dismissed at once, so a later call waits for a newly shown dialog rather than finding
        // this one.
        dialog.dismiss();
        String[] texts = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            TextView field = dialog.findViewById(FIELDS[i]);
            // Hidden fields come back as null.
            texts[i] = field.getVisibility() == View.VISIBLE ? field.getText().toString() : null;
        }
        return Arrays.asList(texts);
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        List<String> info = trackInfo(2);
        // Index 4 is shoutcast_text. The status page 12,1,40,100,9,128,Morning show must give
        // listeners 12 and 9, bitrate 128, and a title ending in Morning show.
        String status = info.get(4);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(info.get(0), info.get(0).endsWith("Morning show"));
    }

    @Test
    public void unreadableStatusPageIsNotFetchedAgain() throws Exception {
        // A page without the comma-separated fields.
        host.status = "<html><body>Icecast</body></html>";
        assertNull(trackInfo(2).get(4));
        // Asked again, the screen shows the stream without its status and fetches nothing.
        assertNull(trackInfo(2).get(4));
        // Two info requests, but exactly one status fetch.
        assertEquals(1, host.statusRequests);
    }

    @Test
    public void assetTagsShowArtistAlbumAndYear() throws Exception {
        // Every asset descriptor maps to the one key the metadata below is registered under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset descriptor");
        ShadowMediaMetadataRetriever.addMetadata("asset descriptor", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset descriptor", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("asset descriptor", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // subList(1, 4) is artist, album and year.
        assertEquals(Arrays.asList("Artist", "Album", "1999"), trackInfo(0).subList(1, 4));
    }

    @Test
    public void assetThatCantBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
        // The arrays name an asset that exists and give no folder: the nearest real path is the
        // playlist the screen shares with AudioService naming an assets folder that lacks it.
        host.services.get(AudioService.class).getPlaylist().folder = "missing";
        // Title and description come from the arrays. Artist, album, year and status stay hidden.
        assertEquals(Arrays.asList(host.expectedTitles(screen).get(0), null, null, null, null,
                host.array(screen, "descriptions")[0]), trackInfo(0));
    }

    @Test
    public void assetInfoStillAskedForWhenTheScreenIsRecreatedBeforeItsPlaylistIsBack() throws Exception {
        // The task never answers, so the recreated screen restores the info dialog while its
        // manager has not yet brought an expandable playlist back. Android prepares a restored
        // dialog again; Robolectric's dialogs are not restored, so the host does that step.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ScreenHost.contextItem(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        controller.recreate();
        // onPrepareDialog is protected, hence the reflective call. The test passes as long as it
        // throws nothing.
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        prepare.invoke(controller.get(), 3, dialog);
    }

    @Test
    public void unreadableRemoteTagsShowTheFailureToast() throws Exception {
        // The data source must equal the one the screen opens for row 1: that URL with empty
        // headers.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8089/audio/remote.mp3",
                new HashMap<>()), new IllegalArgumentException());
        ScreenHost.contextItem(activity, 1, R.string.audio_context_menu_track_info);
        String failure = activity.getString(R.string.unable_to_get_track_info);
        host.services.until(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
    }
}
