package com.lorrario.lagukenanganakustik;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind; it hands the service to a bound client.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Hands over the service object itself, which only works for a client in the same process.
     */
    public T getService() {
        return service;
    }
}
