package com.mimelor.soundbird.finchsoundbird;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client the service itself, held weakly.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
