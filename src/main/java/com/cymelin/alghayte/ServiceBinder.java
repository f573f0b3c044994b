/*
 * Wraps a local service in a Binder that holds it through a WeakReference; whoever holds the
 * binder must check serviceReference.get() for null, which it returns once the service has been
 * collected.
 */
package com.cymelin.alghayte;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the screens that bind it. It holds the service weakly, so a
 * screen that keeps the binder doesn't keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
