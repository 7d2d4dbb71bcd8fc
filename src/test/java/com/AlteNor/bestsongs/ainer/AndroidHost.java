package com.AlteNor.bestsongs.ainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests and the example: Robolectric records the services that the
 * app starts rather than running them, so this runs each with the intent that it was given, and
 * delivers the local broadcasts on the main thread.
 */
final class AndroidHost {

    /**
     * Prefixes of action and extra names; a full name is a prefix plus a key such as
     * "broadcast.SAVED" or "FILE".
     */
    static final String CACHE = "com.AlteNor.bestsongs.ainer.AudioCache.";
    static final String EXTRA = "com.AlteNor.bestsongs.ainer.extra.";
    /**
     * Taken from the manager so it follows any change to its prefix.
     */
    static final String PLAYLIST = PlaylistManager.getActionPrefix();
    static final String PLAYLIST_EXTRA = "com.AlteNor.bestsongs.ainer.PlaylistManager.extra.";

    /**
     * Every local broadcast that the app sends, in order, as long as the test runs.
     */
    static List<Intent> listen() {
        IntentFilter filter = new IntentFilter();
        // A broadcast with a category matches only if the filter has it. This lets through those
        // tagged DEFAULT; those with none match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The first entry of each row is the prefix and the rest are suffixes; a broadcast whose
        // action is not listed here is never heard.
        String[][] actions = {
                {CACHE + "broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
                        "SAVED", "LOADED", "DELETED", "ERROR", "CANCELLED"},
                {"com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS",
                        "DOWNLOADED", "ERROR"},
                {"com.AlteNor.bestsongs.ainer.AudioCacheSaver.broadcast.", "SAVED", "ERROR"},
                {"com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "ERROR"},
                {"com.AlteNor.bestsongs.ainer.AudioCacheUpdater.broadcast.", "SAVED", "ERROR"},
                {PLAYLIST + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                        "PLAYLIST_SAVED", "ERROR"}};
        for (String[] group : actions) {
            // Starts at 1 to skip the prefix.
            for (int i = 1; i < group.length; i++)
                filter.addAction(group[0] + group[i]);
        }
        // Local broadcasts are delivered on the main thread, so this list only grows when the
        // looper is idled.
        final List<Intent> heard = new ArrayList<>();
        // The receiver stays registered for the rest of the test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        heard.add(intent);
                    }
                }, filter);
        return heard;
    }

    /**
     * The actions of the broadcasts heard, after the given prefix, that start with it.
     */
    static List<String> actions(List<Intent> heard, String prefix) {
        List<String> result = new ArrayList<>();
        for (Intent intent : heard) {
            // Every heard intent matched one of the filter's actions, so getAction is never null
            // here.
            if (intent.getAction().startsWith(prefix))
                result.add(intent.getAction().substring(prefix.length()));
        }
        return result;
    }

    /**
     * The last broadcast heard of the action.
     */
    static Intent last(List<Intent> heard, String action) {
        // Stays null if no broadcast of that action was heard.
        Intent result = null;
        for (Intent intent : heard) {
            if (intent.getAction().equals(action))
                result = intent;
        }
        return result;
    }

    static void idle() {
        // Runs every task queued on the main looper, including the pending local broadcast
        // deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the next service that the app started, on its intent, and answers whether there was one;
     * what it broadcasts waits on the main thread.
     */
    @SuppressWarnings("unchecked")
    static boolean runNextStartedService() throws Exception {
        // Robolectric only records startService calls; this takes the oldest one not yet taken, or
        // null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null)
            return false;
        // The component must name a Service class on the test classpath, or Class.forName throws.
        Class<? extends Service> type =
                (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
        // onHandleIntent is protected in IntentService. Calling the base method by reflection
        // still runs a subclass's override, so the started service must be an IntentService.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // A fresh service is created for each intent and handled on this thread. There is no
        // worker thread, and onStartCommand and onDestroy are never run.
        onHandleIntent.invoke(Robolectric.buildService(type, intent).create().get(), intent);
        return true;
    }

    /**
     * Runs each service that the app started until none is left, and delivers what they broadcast.
     */
    static void runStartedServices() throws Exception {
        // idle runs before each service and once after the last. Broadcasts it sent, and services
        // it started, are handled before the loop ends.
        do {
            idle();
        } while (runNextStartedService());
    }
}
