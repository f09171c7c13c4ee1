package com.selratia.sada_najran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for started services, as on a device: each intent the app starts goes to the
 * one live instance of its service (created on first use), and the main looper runs, so the
 * services' work and broadcasts go on.
 */
final class StartedServices {

    /**
     * Keyed by class name, with one controller per service class.
     */
    private final Map<String, ServiceController<? extends Service>> live = new HashMap<>();
    /** Robolectric lists bound intents among the started ones; these are only ever bound. */
    final List<Intent> bindOnly = new ArrayList<>();
    /**
     * Shared across all services and starting at 1, so every start command gets a new, increasing
     * id.
     */
    private int startId;

    /** Delivers the intents started so far, and those they start in turn. */
    void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idled first, so posted work that starts services has run before the queue is read.
        ShadowLooper.idleMainLooper();
        // Idles after each delivery, so services started by that command are picked up on a later
        // turn.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (!isBindOnly(intent)) {
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the services until the condition holds, giving background threads up to 10 s. */
    void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked only after a run. The 10 ms sleep gives background threads
        // time, and after 10000 ms the wait fails.
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    <S extends Service> S get(Class<S> service) {
        return service.cast(controller(service.getName()).get());
    }

    void destroy(Class<? extends Service> service) {
        // The service must be live. Otherwise remove returns null and this throws.
        live.remove(service.getName()).destroy();
    }

    void destroyAll() {
        for (ServiceController<? extends Service> controller : live.values()) {
            controller.destroy();
        }
        live.clear();
    }

    private ServiceController<? extends Service> controller(String name) {
        ServiceController<? extends Service> controller = live.get(name);
        if (controller == null) {
            try {
                // create runs onCreate once. Later lookups reuse this controller.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            live.put(name, controller);
        }
        return controller;
    }
}
