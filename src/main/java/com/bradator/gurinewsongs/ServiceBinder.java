/*
 * A Binder whose one field weakly refers to the service it was built with; clients read
 * serviceReference.get(), which gives null once that service has been collected.
 */
package com.bradator.gurinewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds a weak reference to the service, so
 * a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder( T service ) {
        serviceReference = new WeakReference<>( service );
    }
}
