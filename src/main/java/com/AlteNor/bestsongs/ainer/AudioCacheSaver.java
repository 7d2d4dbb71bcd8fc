package com.AlteNor.bestsongs.ainer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the file of that name in the
 * app's files folder, and broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that is started with startForegroundService, on the channel
     * that AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id must match the one AudioCacheService creates. AudioCacheUpdater uses the
        // same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after
        // starting, or the system stops it.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // The action starts as ERROR and becomes SAVED only after save returns. A missing map or
        // an IOException leaves it ERROR.
        Intent result = new Intent("com.AlteNor.bestsongs.ainer.AudioCacheSaver.broadcast.ERROR");
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(fileName));
                result.setAction("com.AlteNor.bestsongs.ainer.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes with the result; no other extra of the request is passed on.
        result.putExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
