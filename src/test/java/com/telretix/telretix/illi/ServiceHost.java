/*
 * Keeps one ServiceController per service class in running, the newest start id per class in
 * lastStartIds, and the IntentService worker threads still shutting down in stoppingWorkers. start
 * hands an Intent to its service and asks stopIfDone whether the service has stopped itself; if
 * so, destroy removes and tears it down. settle repeats deliver, idles each IntentService looper,
 * joins stopping workers and drains AsyncTask's serial executor until no work is left.
 */
package com.telretix.telretix.illi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Plays Android's part for the app's services under Robolectric, which only records startService:
 * each started Intent goes to its service (one instance per class, created on first use), a
 * service that stopped itself is destroyed, and settle waits until the background work is done.
 */
class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Map<String, Integer> lastStartIds = new LinkedHashMap<>();
    private final List<Thread> stoppingWorkers = new ArrayList<>();
    private int startId;

    @SuppressWarnings("unchecked")
    Service start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.put(name, controller);
        }
        ShadowService shadow = shadowOf(controller.get());
        // Clears the shadow's private self-stop state before each start, so a stopSelf from an
        // earlier start does not get the reused instance destroyed at once.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        // Start ids rise across all services, and the newest per class is kept so that stopSelf
        // with an id destroys the service only when no later start has arrived.
        lastStartIds.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        Service service = controller.get();
        // A service that stopped itself during onStartCommand is destroyed right away.
        stopIfDone(name);
        return service;
    }

    /** Delivers the broadcasts that are due and the Intents passed to startService since. */
    void deliver() {
        // Idling the main looper can run code that calls startService, and starting a service can
        // post more main-looper work, so the loop repeats until the looper stays idle.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null)
                start(next);
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Delivers everything until no service, task or broadcast has work left. */
    void settle() throws Exception {
        boolean busy = true;
        while (busy) {
            deliver();
            // Iterates over a copy because stopIfDone can call destroy, which removes entries from
            // running.
            for (String name : new ArrayList<>(running.keySet())) {
                Service service = running.get(name).get();
                if (service instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                stopIfDone(name);
            }
            // destroy runs onDestroy, which quits the worker's looper; each thread is given up to
            // ten seconds to finish.
            for (Thread worker : stoppingWorkers)
                worker.join(10000);
            stoppingWorkers.clear();
            // A no-op task queued on the serial executor runs only after every earlier AsyncTask,
            // so get blocks until those are done.
            FutureTask<Void> tasksDone = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone);
            tasksDone.get();
            // Another round is needed if finished tasks posted main-looper work or a service start
            // is still pending.
            busy = !shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null;
        }
    }

    /** Destroys the service, as Android does once it has stopped; settle waits for its worker. */
    void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        Service service = controller.get();
        if (service instanceof IntentService)
            stoppingWorkers.add(((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread());
        controller.destroy();
    }

    private void stopIfDone(String name) {
        ShadowService shadow = shadowOf(running.get(name).get());
        // A stop id of 0 means stopSelf without an id. Otherwise it must equal the newest start:
        // after starts 1 and 2, stopSelf(1) leaves the service running.
        if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(name)))
            destroy(name);
    }

    /** The broadcasts sent so far whose action starts with the prefix, oldest first. */
    List<Intent> broadcasts(String prefix) {
        List<Intent> found = new ArrayList<>();
        // getBroadcastIntents returns every broadcast sent so far in send order, so the list is
        // oldest first.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction() != null && intent.getAction().startsWith(prefix))
                found.add(intent);
        return found;
    }
}
