/*
 * A binder that holds its service only weakly, so a client keeping the binder does not stop the
 * service from being collected; get() can return null.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
