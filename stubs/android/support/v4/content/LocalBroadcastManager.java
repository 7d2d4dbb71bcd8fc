/*
 * Stand-in for the support library's LocalBroadcastManager, which no reachable registry serves:
 * delivers each intent to the receivers registered in this process whose IntentFilter matches it,
 * on the main thread after the sender returns. One instance serves each application.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application)
            instance = new LocalBroadcastManager(application);
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            // Registering a receiver again replaces its filter, whereas the support library keeps
            // every filter it was given.
            receivers.put(receiver, filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                if (entry.getValue().match(null, intent, false, "LocalBroadcastManager") >= 0)
                    matched.add(entry.getKey());
            }
        }
        if (matched.isEmpty())
            return false;
        handler.post(() -> {
            for (BroadcastReceiver receiver : matched) {
                // A receiver unregistered after the send hears nothing more.
                synchronized (receivers) {
                    if (!receivers.containsKey(receiver))
                        continue;
                }
                receiver.onReceive(context, intent);
            }
        });
        return true;
    }
}
