package com.AlteNor.bestsongs.ainer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it under
 * that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't
 * be read. Each broadcast carries the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME");
        // The action starts as ERROR and is replaced only on success or a missing file. Any other
        // IOException, including content that is not a valid cache file, goes out as ERROR.
        Intent result = new Intent("com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.ERROR");
        try {
            // A new map with no delete listener. It is registered only after load returns, so a
            // failed read never registers a map.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cache.load(getFileStreamPath(fileName));
            AudioCacheService.registerCache(fileName, cache);
            result.setAction("com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            result.setAction("com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME", fileName);
        // MERGE_AND_DELETE defaults to false when the request lacks it.
        result.putExtra("com.AlteNor.bestsongs.ainer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.AlteNor.bestsongs.ainer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
