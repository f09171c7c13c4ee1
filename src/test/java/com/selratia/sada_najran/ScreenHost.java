package com.selratia.sada_najran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The host's part for the audio screens under Robolectric, as a device and the network would do
 * it: the screens' server on localhost:8089 (the arrays name it), MediaPlayer durations, started
 * services run by StartedServices, and bound services handed to the screens.
 */
final class ScreenHost {

    /** Body of the status page the live stream's server answers with. */
    String status = "<html><body>12,1,40,100,9,128,Morning show</body></html>";
    /** Title of the track the served M3U playlist lists. */
    String servedTitle = "Served track";
    /** How many times the status page was asked for. */
    volatile int statusRequests;

    final Application app = RuntimeEnvironment.getApplication();
    final StartedServices services = new StartedServices();
    private HttpServer server;

    /**
     * Kept before the constructor changes the property, so stop can put it back and the next test
     * does not start in this test's cache folder.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");

    ScreenHost() throws Exception {
        // Android's start makes java.io.tmpdir the app's cache folder; the host does it here.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Every data source reports 60000 ms long with no preparation delay, which is why the
        // playback test expects a total time of 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Created unbound so the bind below can be retried on the same server.
        server = HttpServer.create();
        // The port is the arrays'; another test run on this machine may hold it for a moment.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(50)) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", 8089), 0);
                break;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                statusRequests++;
            }
            // The current servedTitle is read on each request, so a test that changes it sees the
            // new title at the next playlist fetch.
            String body = path.endsWith(".m3u")
                    ? "#EXTM3U\n#EXTINF:120," + servedTitle + "\nhttp://localhost:8089/audio/served.mp3\n"
                    : path.equals("/7.html") ? status : "ID3 audio bytes";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        ShadowApplication shadow = shadowOf(app);
        // Binding hands the screens the binders of the same instances StartedServices runs, so
        // services.get returns the service the screen talks to.
        Intent start = new Intent("com.selratia.sada_najran.audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        bind(shadow, start, AudioService.class);
        bind(shadow, new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), AudioService.class);
        bind(shadow, cache, AudioCacheService.class);
        // These two are only bound, so run must not deliver them as start commands. The
        // ACTION_PLAY intent is left out of this list and is still delivered when started.
        services.bindOnly.add(start);
        services.bindOnly.add(cache);
    }

    private void bind(ShadowApplication shadow, Intent intent, Class<? extends android.app.Service> type) {
        // Creates the service here if it is not live yet.
        android.app.Service service = services.get(type);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }

    <A extends Activity> ActivityController<A> open(Class<A> screen) {
        // setup takes the screen through create, start, post-create and resume, and makes it
        // visible.
        return Robolectric.buildActivity(screen).setup();
    }

    /** Every audio screen the launcher lists, as test parameters. */
    static Collection<Object[]> screens() {
        // One parameter array per class, in the order of MainActivity.SCREENS.
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : MainActivity.SCREENS) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    String[] array(Class<?> screen, String part) {
        // Resource name is <screen simple name>_track_<part>. If no such array exists,
        // getIdentifier gives 0 and getStringArray throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_" + part, "array", app.getPackageName()));
    }

    String title(Class<?> screen) {
        return app.getString(app.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
    }

    boolean isExpandable(Class<?> screen) {
        // A screen is expandable when any of its rows has type "playlist".
        return Arrays.asList(array(screen, "types")).contains("playlist");
    }

    /** The rows the screen should list: its arrays' titles, an M3U entry giving the served track. */
    List<String> expectedTitles(Class<?> screen) {
        List<String> titles = new ArrayList<>();
        String[] types = array(screen, "types");
        String[] names = array(screen, "titles");
        // types and titles are parallel arrays. For example, types {file, playlist} with titles
        // {A, B} give [A, Served track].
        for (int i = 0; i < types.length; i++) {
            titles.add(types[i].equals("playlist") ? servedTitle : names[i]);
        }
        return titles;
    }

    /** Opens the screen and runs the services until its list shows its tracks. */
    Activity openWithTracks(Class<? extends Activity> screen) throws InterruptedException {
        return openWithTracks(open(screen), screen).get();
    }

    <A extends Activity> ActivityController<A> openWithTracks(ActivityController<A> controller, Class<?> screen)
            throws InterruptedException {
        Activity activity = controller.get();
        int count = expectedTitles(screen).size();
        // Both the row count and the titles must match. The expected titles are recomputed on each
        // check, so they follow a changed servedTitle.
        services.until(() -> rows(activity).getChildCount() == count
                && rowTitles(activity).equals(expectedTitles(screen)));
        return controller;
    }

    private static ViewGroup rows(Activity activity) {
        // The rows sit in the first child of the recycler view, not in that view itself.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    static View row(Activity activity, int index) {
        return rows(activity).getChildAt(index);
    }

    static List<String> rowTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(activity).getChildCount(); i++) {
            titles.add(((TextView) row(activity, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The options menu as the screen builds and prepares it. */
    static Menu optionsMenu(Activity activity) {
        // A fresh menu, prepared at the moment of the call, so its checked states show the
        // screen's state now.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses a row and selects the context menu entry with that label; false when absent. */
    static boolean contextItem(Activity activity, int index, int label) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's own listener fills the menu, just as a long press would.
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(label))) {
                activity.onContextItemSelected(menu.getItem(i));
                // Lets work posted by the selection run before returning.
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        return false;
    }

    void stop() {
        System.setProperty("java.io.tmpdir", tmpdir);
        services.destroyAll();
        server.stop(0);
    }

    /** The texts of the visible text views under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Skips GONE and INVISIBLE views together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
