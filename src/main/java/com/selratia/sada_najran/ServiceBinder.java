package com.selratia.sada_najran;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed out by the app's bound services; it holds the service through a weak reference. */
public class ServiceBinder<S> extends Binder {

    /**
     * A client holding the binder does not keep the service alive, so get() may return null.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
