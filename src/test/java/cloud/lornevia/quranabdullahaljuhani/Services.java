/*
 * Lets tests run the services an app has started, in order, until no started intent remains.
 */
package cloud.lornevia.quranabdullahaljuhani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric records started services without running them: this runs them.
 */
final class Services {
    private Services() {
    }

    /**
     * Delivers every service intent the app has started, and those that follow from them, until
     * none is left. A live instance (one bound by a screen) gets the intents for its class; other
     * services are made for the intent, an IntentService waited for on its worker thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runStarted(Application app, Service... live) throws Exception {
        // Idles first, so work posted to the main looper can start its services before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Needs explicit intents: an intent with no component would throw here.
            Class cls = Class.forName(intent.getComponent().getClassName());
            Service target = null;
            for (Service service : live) {
                // If two live instances share a class, the last one listed gets the intent.
                if (service.getClass() == cls) {
                    target = service;
                }
            }
            if (target != null) {
                target.onStartCommand(intent, 0, 1);
            }
            else if (IntentService.class.isAssignableFrom(cls)) {
                // The controller's startCommand skips onStartCommand and runs onHandleIntent on this
                // thread; the service's own onStartCommand queues it for its worker as on a device.
                IntentServiceController controller = Robolectric.buildIntentService(cls, intent).create();
                IntentService service = (IntentService) controller.get();
                service.onStartCommand(intent, 0, 1);
                // Reads IntentService's private worker looper by reflection. Idling that looper
                // runs the onHandleIntent call that onStartCommand queued.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
                // Destroying the service quits its worker looper, so each intent gets a new
                // service.
                controller.destroy();
            }
            else {
                // A plain service is created for each intent and never destroyed.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
            // Delivers what the service posted before the next started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
