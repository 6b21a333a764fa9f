/*
 * Lets a client bound in the same process get the service object itself by casting the IBinder it
 * receives to LocalBinder and calling getService.
 */
package com.lanmerix.jonymp3.maybika;

import android.os.Binder;

/**
 * The {@link Binder} of a service bound within this process; hands out the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
