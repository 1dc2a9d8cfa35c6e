/*
 * Gives bound clients the service through a weak reference, so the binder does not keep it alive,
 * and get() returns null once it is collected.
 */
package com.mivorio.dev614192.app679668;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; they reach the service through serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
