/*
 * Passes a bound client its service through serviceRef, a weak reference that doesn't keep the
 * service alive.
 */
package com.TorbeRo;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** A binder that hands a bound client the service itself. */
public class LocalBinder extends Binder {
    WeakReference<? extends Service> serviceRef;
}
