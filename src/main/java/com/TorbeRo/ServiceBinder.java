/*
 * Holds the service only through a WeakReference in serviceRef, a field it inherits from
 * LocalBinder.
 */
package com.TorbeRo;

import android.app.Service;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind. */
public class ServiceBinder<S extends Service> extends LocalBinder {

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
