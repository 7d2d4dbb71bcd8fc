/*
 * Runs as a JUnit test but asserts nothing. Its output is the action and extras of each gathered
 * broadcast, printed in arrival order after the main looper has been run.
 */
package com.AlteNor.bestsongs.ainer;

import static com.AlteNor.bestsongs.ainer.AndroidHost.CACHE;
import static com.AlteNor.bestsongs.ainer.AndroidHost.EXTRA;
import static com.AlteNor.bestsongs.ainer.AndroidHost.PLAYLIST;
import static com.AlteNor.bestsongs.ainer.AndroidHost.PLAYLIST_EXTRA;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * The start. Robolectric plays Android, which starts the app's services; this plays a caller's
 * part: it downloads the track at -Durl into the cache and saves the cache, then expands a
 * playlist from the app's arrays, saves it and loads it again, and prints every local broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Listening starts before any service is created, so broadcasts from every later step are
        // gathered.
        List<Intent> heard = AndroidHost.listen();

        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // System.getProperty returns null when -Durl is not given, and the null then goes in as
        // FROM_URI.
        cache.withIntent(new Intent(CACHE + "action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", System.getProperty("url"))).startCommand(0, 1);
        // The download and its started services finish here, before SAVE_CACHE (start id 2), so
        // the saved cache includes the track.
        AndroidHost.runStartedServices();
        cache.withIntent(new Intent(CACHE + "action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "audio_cache.json")).startCommand(0, 2);
        AndroidHost.runStartedServices();

        PlaylistManager playlists =
                Robolectric.buildIntentService(PlaylistManager.class).create().get();
        // EXPAND adds tracks to the current playlist. PlaylistManagerTest shows it reports
        // ERROR_EXPANDING when there is none, so an empty one is set first.
        Playlist.Expander expander = new Playlist.Expander("example", "Example");
        expander.title = "An example playlist";
        PlaylistManager.setCurrentPlaylist(expander.build());
        // onHandleIntent runs synchronously on this thread. The save requested by
        // SAVE_AFTER_EXPANDING is therefore done before the load on the next call.
        playlists.onHandleIntent(new Intent(PLAYLIST + "action.EXPAND")
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", "playlist.json"));
        playlists.onHandleIntent(PlaylistManager.newLoadIntent(playlists, "playlist.json"));
        // Delivers the broadcasts still posted to the main looper, so heard is complete before
        // printing.
        AndroidHost.idle();

        for (Intent intent : heard)
            System.out.println(intent.getAction() + " " + intent.getExtras());
    }
}
