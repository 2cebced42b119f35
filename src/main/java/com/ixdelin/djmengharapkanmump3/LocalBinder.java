/*
 * Carries a service object through a Binder for in-process binding.
 */
package com.ixdelin.djmengharapkanmump3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the app's own process: it hands the service itself to the
 * screen that binds it.
 */
public class LocalBinder<T> extends Binder {

    /**
     * Weak, so the binder does not keep the service alive. get() returns null once the service is
     * collected.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
