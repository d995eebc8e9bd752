/*
 * Extends Binder to hold a service only through a weak reference, so a client gets the service
 * from the reference and must handle it coming back null.
 */
package com.IxneNo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it carries a weak reference to the service, so
 * a client that still holds the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /** The service behind this binder; empty once the service is gone. */
    public final WeakReference<T> serviceReference;

    /**
     * Creates the binder for the given service.
     */
    public ServiceBinder(T service) {
        // The reference is set once and is final; get() returns null after the service has been
        // collected.
        serviceReference = new WeakReference<T>(service);
    }
}
