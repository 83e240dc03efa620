package com.midero.mohmad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part in the tests: hands each started IntentService its intent and records the
 * local broadcasts.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // LocalBroadcastManager drops intents whose categories the filter lacks, so broadcasts
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * LocalBroadcastManager outlives a test, so its receivers must go with the test.
     */
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Runs every IntentService started so far, and those they start, each on its intent.
     */
    void runStartedServices() throws Exception {
        // Idling first lets main-thread work queued so far start its services before the queue is
        // read.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
            // onHandleIntent is protected; calling it through reflection runs the work on the test
            // thread instead of the IntentService worker thread.
            Method handler = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handler.setAccessible(true);
            handler.invoke(controller.get(), intent);
            controller.destroy();
            // Delivers broadcasts sent during handling and lets services started by this one join
            // the loop.
            idle();
        }
    }

    /**
     * Delivers what the main thread has queued, waiting up to a second for the given broadcast.
     */
    Intent await(String action) throws InterruptedException {
        // 100 tries 10 ms apart, about one second; on timeout it returns null rather than failing.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent found = find(action);
            if (found != null) return found;
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * The actions of the broadcasts received so far, without the given prefix.
     */
    List<String> actions(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction().replace(prefix, ""));
        return actions;
    }

    Intent find(String action) {
        // Returns the earliest matching broadcast in receive order.
        for (Intent intent : broadcasts) if (intent.getAction().equals(action)) return intent;
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
