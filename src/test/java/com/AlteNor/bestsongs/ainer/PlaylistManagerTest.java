/*
 * Tests of PlaylistManager's LOAD, EXPAND, SAVE and CANCEL intents. They call onHandleIntent
 * directly, so each request completes on the test thread, then idle to deliver the posted
 * broadcasts into heard. Outcomes are read two ways: from the STATUS string stored in the
 * manager's shared preferences, and from the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED,
 * PLAYLIST_EXPANDED and ERROR broadcasts. The current playlist is static, so setUp clears it
 * before each test.
 */
package com.AlteNor.bestsongs.ainer;

import static com.AlteNor.bestsongs.ainer.AndroidHost.PLAYLIST;
import static com.AlteNor.bestsongs.ainer.AndroidHost.PLAYLIST_EXTRA;
import static com.AlteNor.bestsongs.ainer.AndroidHost.actions;
import static com.AlteNor.bestsongs.ainer.AndroidHost.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private List<Intent> heard;
    private PlaylistManager manager;

    @Before
    public void setUp() {
        heard = AndroidHost.listen();
        manager = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        // The current playlist is a static value that outlives one test, so it is cleared before
        // each test.
        PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Runs the intent synchronously, then idles so its broadcasts, posted to the main looper,
     * reach heard before the assertions.
     */
    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        AndroidHost.idle();
    }

    private void handle(String action, String filename) {
        handle(new Intent(PLAYLIST + "action." + action).putExtra(PLAYLIST_EXTRA + "FILENAME", filename));
    }

    /**
     * Returns null if no status has ever been stored in this preferences file.
     */
    private String status() {
        return manager.getSharedPreferences("com.AlteNor.bestsongs.ainer.Audio532996.PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private static Playlist playlist() {
        Playlist.Expander expander = new Playlist.Expander("mix", "Mix");
        expander.title = "Title";
        expander.subtitle = "Subtitle";
        // Parallel arrays in the order file, title, description, type, as the round-trip check in
        // saveWritesTheCurrentPlaylist reads them back.
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"},
                new String[] {"audio/mpeg"}).build();
    }

    private static List<String> files(Playlist playlist) {
        List<String> files = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks)
            files.add(track.file);
        return files;
    }

    /**
     * Names only the four array resources, with no filename and no save flag.
     */
    private Intent expand() {
        return new Intent(PLAYLIST + "action.EXPAND")
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void loadReadsAPlaylistFile() throws Exception {
        // FileTask writes the file directly, without going through the manager or its stored
        // status.
        new Playlist.FileTask(playlist()).save(manager, "mix.json");

        handle(PlaylistManager.newLoadIntent(manager, "mix.json"));
        assertEquals("FRESH", status());
        Intent loaded = last(heard, PLAYLIST + "broadcast.PLAYLIST_LOADED");
        assertEquals("mix.json", loaded.getStringExtra(PLAYLIST_EXTRA + "FILENAME"));
        assertEquals("mix", loaded.getStringExtra(PLAYLIST_EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("a.mp3"), files(PlaylistManager.getCurrentPlaylist()));
        // A load is expected to hand the same object to AudioService as well.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        handle(PlaylistManager.newLoadIntent(manager, "none.json"));
        assertEquals("NOT_FOUND", status());
        assertEquals("NOT_FOUND", last(heard, PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(PLAYLIST_EXTRA + "STATUS"));

        // A file that exists but does not parse gives ERROR_LOADING rather than NOT_FOUND, and the
        // manager no longer reports itself as loading.
        try (FileOutputStream out = manager.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        handle(PlaylistManager.newLoadIntent(manager, "bad.json"));
        assertEquals("ERROR_LOADING", last(heard, PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(PLAYLIST_EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoading(manager));

        // An empty filename is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        handle(PlaylistManager.newLoadIntent(manager, ""));
        assertEquals("ERROR_LOADING", last(heard, PLAYLIST + "broadcast.ERROR")
                .getStringExtra(PLAYLIST_EXTRA + "STATUS"));

        // After 5 ms the file is older than the 1 ms MAX_AGE_MILLISECS, so the load is expected to
        // store STALE.
        Thread.sleep(5);
        handle(PlaylistManager.newLoadIntent(manager, "mix.json")
                .putExtra(PLAYLIST_EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status());
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() {
        // With no current playlist the expand fails. Its ERROR broadcast is the first of the three
        // actions checked below.
        handle(expand());
        assertEquals("ERROR_EXPANDING", status());

        PlaylistManager.setCurrentPlaylist(new Playlist.Expander("mix", "Mix").build());
        handle(expand()
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", "expanded.json"));

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // The expanded tracks are expected to equal the playlist_files array, in order.
        assertEquals(Arrays.asList(manager.getResources().getStringArray(R.array.playlist_files)), files(expanded));
        assertSame(expanded, AudioService.playlist);
        assertEquals(Arrays.asList("ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                actions(heard, PLAYLIST + "broadcast."));
        assertTrue(manager.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // With no current playlist, SAVE reports ERROR_SAVING.
        handle("SAVE", "mix.json");
        assertEquals("ERROR_SAVING", last(heard, PLAYLIST + "broadcast.ERROR")
                .getStringExtra(PLAYLIST_EXTRA + "STATUS"));

        Playlist saved = playlist();
        PlaylistManager.setCurrentPlaylist(saved);
        handle("SAVE", "mix.json");
        assertEquals("SAVED", status());
        assertEquals("mix.json", last(heard, PLAYLIST + "broadcast.PLAYLIST_SAVED")
                .getStringExtra(PLAYLIST_EXTRA + "FILENAME"));

        // Loading the saved file back gives a new current playlist, whose fields are compared one
        // by one with the saved one.
        handle(PlaylistManager.newLoadIntent(manager, "mix.json"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(saved.id, saved.name, saved.title, saved.description, saved.subtitle),
                Arrays.asList(loaded.id, loaded.name, loaded.title, loaded.description, loaded.subtitle));
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals(Arrays.asList("a.mp3", "A", "First", "audio/mpeg"),
                Arrays.asList(track.file, track.title, track.description, track.type));
    }

    @Test
    public void cancelStopsTheManagerAndLaterLoadsReportIt() throws Exception {
        new Playlist.FileTask(playlist()).save(manager, "mix.json");
        // CANCEL, sent through onStartCommand, makes the manager stop itself.
        manager.onStartCommand(new Intent(PLAYLIST + "action.CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());

        // The file exists, yet the load after the cancel is expected to store CANCELLED_LOADING
        // and broadcast ERROR with the filename.
        handle(PlaylistManager.newLoadIntent(manager, "mix.json"));
        assertEquals("CANCELLED_LOADING", status());
        assertEquals("mix.json", last(heard, PLAYLIST + "broadcast.ERROR")
                .getStringExtra(PLAYLIST_EXTRA + "FILENAME"));
    }

    @Test
    public void otherComponentsReadTheStoredStatus() {
        // The checks use the application context, as other components would.
        ContextWrapper context = manager.getApplication();
        PlaylistManager.setCurrentPlaylist(playlist());
        // Without resource ids the expand fails once EXPANDING is stored.
        assertThrows(Resources.NotFoundException.class,
                () -> manager.onHandleIntent(new Intent(PLAYLIST + "action.EXPAND")));
        // While EXPANDING is stored, isExpanding, isLoading and isSaving are all expected to
        // answer true.
        assertTrue(PlaylistManager.isExpanding(context));
        assertTrue(PlaylistManager.isLoading(context));
        assertTrue(PlaylistManager.isSaving(context));

        handle("SAVE", "mix.json");
        // A finished SAVE replaces the stored status, and all three checks then answer false.
        assertFalse(PlaylistManager.isExpanding(context));
        assertFalse(PlaylistManager.isLoading(context));
        assertFalse(PlaylistManager.isSaving(context));
    }
}
