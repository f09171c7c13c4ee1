/*
 * Exercises AudioCacheService against a local HTTP server: downloads, cancelling, deleting,
 * errors, and saving and reloading its cache map file. Each test starts the service through the
 * application, points it at the screen's cache file and waits for the load or error broadcast
 * before acting. It waits on conditions through a StartedServices helper. Requests go through
 * startService with the URL as an extra. Results are checked through recorded broadcasts, the
 * item's state and path, and the foreground notification. Tear-down releases any held response,
 * destroys the services, clears the registered map and restores the temp-folder property.
 */
package com.selratia.sada_najran;

import static com.selratia.sada_najran.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.sada_najran.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String FILE = "Audio542331_cache.dat";
    /**
     * The body is 20,000 zero bytes. The fast path sends it once and the slow path twice, so a
     * finished slow download is 40,000 bytes.
     */
    private static final byte[] BODY = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Holds the slow response after its first half until a test counts it down. tearDown counts it
     * down too, so the server thread does not wait out its 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String tmpdir;

    @Before
    public void setUp() throws Exception {
        // Android's start makes java.io.tmpdir the app's cache folder; the host does it here.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        // half the file, then the rest once the test releases it
        server.createContext("/slow.mp3", exchange -> {
            // The declared length is twice the body, so the client keeps reading until the second
            // half arrives.
            exchange.sendResponseHeaders(200, 2 * BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY);
            out.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still writes the second half.
                Thread.currentThread().interrupt();
            }
            out.write(BODY);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Records every broadcast the service sends under these actions; heard(action) later finds
        // the first of a kind.
        for (String action : new String[] {ACTION_ITEM_CHANGED, ACTION_ERROR, ACTION_DOWNLOADED,
                ACTION_DELETED, ACTION_LOADED, ACTION_CANCELLED, ACTION_SAVED}) {
            filter.addAction(action);
        }
        // The default category lets broadcasts that carry it match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Counted down before services are destroyed, so a download blocked on the slow response
        // can end instead of holding the server.
        release.countDown();
        services.destroyAll();
        server.stop(0);
        // Drops the map registered under this file name, so the next test sees none of this test's
        // entries.
        AudioCacheService.registerMap(FILE, null);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the first recorded intent with the action, or null. An earlier broadcast still
     * counts unless the test has cleared the list.
     */
    private Intent heard(String action) {
        for (Intent intent : heard) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /** Starts the service and gives it the screen's cache file, as a screen does once bound. */
    private AudioCacheService service() throws Exception {
        app.startService(new Intent(ACTION_START, null, app, AudioCacheService.class));
        services.run();
        AudioCacheService service = services.get(AudioCacheService.class);
        service.setCurrentFile(FILE);
        // Loading the file can fail, for example on an unknown state, so either broadcast ends the
        // wait.
        services.until(() -> heard(ACTION_LOADED) != null || heard(ACTION_ERROR) != null);
        return service;
    }

    private void send(String action, String url) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA_FROM_URI, url);
        app.startService(intent);
    }

    /**
     * Waits for the first DOWNLOADED broadcast in the list, so it suits only a test that has heard
     * none before.
     */
    private CacheItem downloaded(AudioCacheService service, String url) throws Exception {
        send(ACTION_DOWNLOAD, url);
        services.until(() -> heard(ACTION_DOWNLOADED) != null);
        return service.getItem(url);
    }

    @Test
    public void downloadPutsTheFileIntoTheCacheWithANotificationWhileItRuns() throws Exception {
        AudioCacheService service = service();
        String url = url("/slow.mp3");
        send(ACTION_DOWNLOAD, url);
        // While the slow response is held, the item stays DOWNLOADING, and the service is expected
        // to be in the foreground with the download notification.
        services.until(() -> service.getItem(url).state == CacheState.DOWNLOADING);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        release.countDown();
        services.until(() -> heard(ACTION_DOWNLOADED) != null);
        CacheItem item = service.getItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // A requested download is expected to be pinned, stored under the app's cache folder, and
        // 40,000 bytes long.
        assertTrue(item.pinned);
        assertTrue(item.filePath.startsWith(app.getCacheDir().getPath()));
        assertEquals(2 * BODY.length, new File(item.filePath).length());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void askingForWhatIsCachedAlreadyLeavesNoDownloadNotification() throws Exception {
        AudioCacheService service = service();
        String url = url("/track.mp3");
        downloaded(service, url);
        // A second request for a URL already downloaded is expected to leave the item READY and
        // the foreground stopped.
        send(ACTION_DOWNLOAD, url);
        services.run();
        assertEquals(CacheState.READY, service.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCacheFileWithAStateThisVersionLacksIsAnError() throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            // A JSON map whose entry has a state name that CacheState does not have; reading it is
            // expected to send ERROR.
            out.write("{\"http://a/b.mp3\":{\"state\":\"ARCHIVED\",\"filePath\":\"b.mp3\",\"pinned\":false,\"progress\":0}}".getBytes());
        }
        service();
        assertNotNull(heard(ACTION_ERROR));
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartFile() throws Exception {
        AudioCacheService service = service();
        String url = url("/slow.mp3");
        send(ACTION_DOWNLOAD, url);
        services.until(() -> service.getItem(url).state == CacheState.DOWNLOADING);

        // Cancels while the server still holds the second half, which is released only afterwards.
        // The item must end CANCELLED, with no file at its path and no DOWNLOADED broadcast.
        service.cancelDownload(url);
        services.run();
        release.countDown();
        services.until(() -> service.getItem(url).state == CacheState.CANCELLED);
        assertFalse(new File(service.getPath(url)).exists());
        assertNull(heard(ACTION_DOWNLOADED));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheMapMarksItNotCached() throws Exception {
        AudioCacheService service = service();
        String url = url("/track.mp3");
        String path = downloaded(service, url).filePath;
        assertTrue(new File(path).exists());

        // Delete is expected to reset the entry to READY and unpinned rather than remove it.
        send(ACTION_DELETE, url);
        services.until(() -> heard(ACTION_DELETED) != null);
        assertFalse(new File(path).exists());
        assertEquals(CacheState.READY, service.getItem(url).state);
        assertFalse(service.getItem(url).pinned);
    }

    @Test
    public void theMapIsSavedAndLoadedAgainAfterARestart() throws Exception {
        AudioCacheService service = service();
        String url = url("/track.mp3");
        String path = downloaded(service, url).filePath;
        // Waits for the map to be written before the service is destroyed, so the reload sees this
        // download.
        services.until(() -> heard(ACTION_SAVED) != null);
        services.destroy(AudioCacheService.class);
        AudioCacheService.registerMap(FILE, null); // a new process holds no maps
        heard.clear();

        // A new service reads the saved file, and the item's state, pin and path are expected to
        // come back unchanged.
        CacheItem item = service().getItem(url);
        assertNotNull(heard(ACTION_LOADED));
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(path, item.filePath);
    }

    @Test
    public void aFailedDownloadMarksTheItemAndTellsTheError() throws Exception {
        AudioCacheService service = service();
        // Clears the recorded LOADED broadcast, so heard(ACTION_ERROR) below finds the download's
        // error.
        heard.clear();
        String url = url("/missing.mp3");
        send(ACTION_DOWNLOAD, url);
        services.until(() -> service.getItem(url).state == CacheState.ERROR);
        // The server has no context for /missing.mp3, so it answers 404, and the error's file
        // extra is expected to contain that code.
        assertTrue(heard(ACTION_ERROR).getStringExtra(EXTRA_FILE).contains("404"));
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletingWhatIsNotThereOnlyResetsTheEntry() throws Exception {
        AudioCacheService service = service();
        String url = url("/track.mp3");
        // Removes the cached file directly, without the service, before asking the service to
        // delete it.
        assertTrue(new File(downloaded(service, url).filePath).delete());

        send(ACTION_DELETE, url);
        // A URL never downloaded: the service is expected not to add an entry for it.
        send(ACTION_DELETE, url("/never.mp3"));
        services.run();
        assertEquals(CacheState.READY, service.getItem(url).state);
        assertFalse(service.getItem(url).pinned);
        assertFalse(service.isContained(url("/never.mp3")));
        // Neither delete is expected to send DELETED, since no file was removed.
        assertNull(heard(ACTION_DELETED));
    }
}
