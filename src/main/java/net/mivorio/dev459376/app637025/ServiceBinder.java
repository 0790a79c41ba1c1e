/*
 * Hands a local service to clients bound in the same process; the type parameter lets each client
 * read the service without a cast.
 */
package net.mivorio.dev459376.app637025;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind. Clients read the service from
 * serviceReference. The reference is weak, so a client that still holds the binder after the
 * service is destroyed does not keep the service in memory.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so callers must check the result.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
