package com.midero.mohmad;

import android.os.Binder;

/**
 * Binder handed to local clients so that they can call the bound service directly.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The binder holds the service object itself, so it is only usable within the same process.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
