package com.AlteNor.bestsongs.ainer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: takes the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the file, else a new one), marks KEY cached and
 * DOWNLOADED at PATH and writes the file. SAVED carries every extra of the request, ERROR the KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.AlteNor.bestsongs.ainer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.KEY");
        // The action starts as SAVED and becomes ERROR only on an IOException.
        Intent result = new Intent("com.AlteNor.bestsongs.ainer.AudioCacheUpdater.broadcast.SAVED");
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // A registered map is changed in place. Otherwise the file is loaded if it exists; a
            // missing file starts an empty map, not an error.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists())
                    cache.load(file);
            }
            // A registered map that has a statusListener is notified by setStatus.
            cache.setFilePath(key, intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(file);
            // The result carries every extra of the request, including KEY and PATH.
            result.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.AlteNor.bestsongs.ainer.AudioCacheUpdater.broadcast.ERROR");
            // ERROR carries only KEY, not the request's other extras.
            result.putExtra("com.AlteNor.bestsongs.ainer.extra.KEY", key);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
