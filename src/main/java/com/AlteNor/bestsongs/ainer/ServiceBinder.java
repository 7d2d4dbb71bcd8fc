package com.AlteNor.bestsongs.ainer;

import android.os.Binder;

/**
 * Returned by onBind; a bound caller reaches the service through getService.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The object itself is handed out, so binding works only in-process.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
