/*
 * Acts as Android for the app's services in Robolectric tests. The constructor creates one
 * AudioService and one AudioCacheService and makes bindService hand out their binders. run()
 * repeatedly idles the main looper and delivers each intent the application started to the
 * matching service; an IntentService subclass gets a new instance and has onHandleIntent called on
 * the test thread. Started intents wait in the shadow's queue until run takes them.
 */
package com.bradator.gurinewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the app's services under Robolectric: one AudioService and one
 * AudioCacheService that bindService reaches, and every service that the app starts delivered to
 * them, or to a new instance of an IntentService on its worker's behalf.
 */
final class Device {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /** Intents that reached a service this device doesn't run. */
    final List<Intent> unhandled = new ArrayList<>();

    Device() {
        // Binding AudioService by component name and AudioCacheService by intent both return the
        // binders of the instances above, so bound clients and run() reach the same objects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs the main thread and every started service until nothing is left to do. */
    Device run() throws Exception {
        // Ends only after five rounds in a row with no started service and an idle looper, each
        // with a 20 ms sleep, so at least 100 ms pass at the end.
        for (int idle = 0; idle < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                // Background tasks (AsyncTask) post their results a little later.
                Thread.sleep(20);
                // A busy looper resets the count, e.g. a result posted during the sleep gets idled
                // in the next round.
                idle = shadowOf(Looper.getMainLooper()).isIdle() ? idle + 1 : 0;
                continue;
            }
            idle = 0;
            // The started intent must name its component, since its class is loaded by that name.
            Class<?> type = Class.forName(started.getComponent().getClassName());
            // Robolectric lists bindService's intents with the started ones. The app binds the
            // audio service with START and the cache service with no action, and starts neither so.
            if ("com.bradator.gurinewsongs.audio.action.START".equals(started.getAction())
                    || type == AudioCacheService.class && started.getAction() == null) {
                continue;
            }
            if (type == AudioService.class) {
                audio.onStartCommand(started, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // onHandleIntent is protected, so it is looked up by reflection on the exact class
                // and opened with setAccessible; it then runs synchronously on this thread, not on
                // a worker.
                IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, started);
            } else {
                // Intents for other components are not run but kept in unhandled.
                unhandled.add(started);
            }
        }
        return this;
    }
}
