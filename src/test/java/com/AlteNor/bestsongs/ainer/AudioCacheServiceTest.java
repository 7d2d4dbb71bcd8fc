/*
 * Robolectric tests that drive AudioCacheService through start intents, its binder and direct
 * calls, and that use AudioCacheMap on its own, then check entries, files on disk and the local
 * broadcasts gathered in heard. setUp runs AsyncTask work inline, starts listening through
 * AndroidHost.listen and creates the service. start sends one action intent to that same service,
 * then runs whatever services the command started. putCached and savedMap seed the state the tests
 * read. Action and extra names are the CACHE or EXTRA prefix plus a suffix, e.g. CACHE +
 * "action.DELETE".
 */
package com.AlteNor.bestsongs.ainer;

import static com.AlteNor.bestsongs.ainer.AndroidHost.CACHE;
import static com.AlteNor.bestsongs.ainer.AndroidHost.EXTRA;
import static com.AlteNor.bestsongs.ainer.AndroidHost.idle;
import static com.AlteNor.bestsongs.ainer.AndroidHost.last;
import static com.AlteNor.bestsongs.ainer.AndroidHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Cache keys only. The test expects getItemName to give the last path segment, "first.mp3" for
     * FIRST.
     */
    private static final String FIRST = "http://localhost/music/first.mp3";
    private static final String SECOND = "http://localhost/music/second.mp3";

    /**
     * Broadcasts gathered by AndroidHost.listen. Tests read the newest one with a given action
     * through last(heard, action).
     */
    private List<Intent> heard;
    /**
     * The controller keeps hold of the one service instance, so each start intent goes to the
     * object that service refers to.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // File deletes run at once; their results still come on the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        heard = AndroidHost.listen();
        // create() runs onCreate only. No command reaches the service until start calls
        // startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Puts one string extra, named EXTRA + extra, on an action intent and delivers it with flags 0
     * and start id 1. runStartedServices then runs any service that command started, such as a
     * loader or saver.
     */
    private void start(String action, String extra, String value) throws Exception {
        controller.withIntent(new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value))
                .startCommand(0, 1);
        runStartedServices();
    }

    /**
     * A cached track whose file is at path.
     */
    private void putCached(String uri, File path) {
        // The path is set before the flag, and the tests then expect both hasEntry and isCached to
        // be true for the URI.
        service.audioCache.setFilePath(uri, path.getPath());
        service.setItemFlag(uri, true);
    }

    private AudioCacheMap savedMap(String fileName) throws Exception {
        // Builds a map with the default capacity and a null delete listener, and marks FIRST as
        // cached at a path with no file behind it. It writes the map to the app's private file
        // fileName, for LOAD_CACHE, switchCache or a merge to read back.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setFilePath(FIRST, "/music/first.mp3");
        map.setFlag(FIRST, true);
        map.save(service.getFileStreamPath(fileName));
        return map;
    }

    @Test
    public void deleteRemovesCachedFileAndKeepsEntry() throws Exception {
        // The file sits at the path the cache builds for FIRST, so the DELETE is checked against a
        // real file.
        File file = new File(service.audioCache.buildFilePath(FIRST));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        putCached(FIRST, file);

        start("DELETE", "FROM_URI", FIRST);

        // After the delete the file is gone, but the entry stays, with its flag cleared and its
        // status READY.
        assertFalse(file.exists());
        assertTrue(service.hasEntry(FIRST));
        assertFalse(service.isCached(FIRST));
        assertEquals(CacheItem.Status.READY, service.getItem(FIRST).status);
        Intent deleted = last(heard, CACHE + "broadcast.DELETED");
        assertEquals(FIRST, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));

        // A folder that holds a file can't be deleted.
        File folder = new File(service.getCacheDir(), "folder");
        // mkdirs makes both folder and its child, so folder is a non-empty directory, which
        // java.io.File.delete refuses to remove.
        assertTrue(new File(folder, "inside").mkdirs());
        putCached(SECOND, folder);
        // deleteItem returns true even though the delete will fail. The failure only shows later,
        // as an ERROR broadcast.
        assertTrue(service.deleteItem(SECOND));
        // Runs the main-thread tasks, which is where the delete result and its broadcast arrive.
        idle();
        Intent error = last(heard, CACHE + "broadcast.ERROR");
        assertEquals(SECOND, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(SECOND));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersForItemsAndReportsStatus() {
        // onBind gives a ServiceBinder whose getService returns the service. The generic cast is
        // unchecked, hence the suppression.
        AudioCacheService bound =
                ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();
        List<String> changes = new ArrayList<>();
        bound.setStatusListener((fromUri, status) -> changes.add(fromUri + " " + status));

        bound.setItemStatus(FIRST, CacheItem.Status.QUEUED);
        bound.setItemStatusAt(FIRST, 40, CacheItem.Status.DOWNLOADING);
        bound.setItemSize(FIRST, 1234);
        bound.setItemFlag(FIRST, true);
        idle();

        CacheItem item = bound.getItem(FIRST);
        assertEquals(40, item.progress);
        assertEquals(1234, item.size);
        assertTrue(bound.isCached(FIRST));
        assertTrue(bound.hasEntry(FIRST));
        assertFalse(bound.hasEntry(SECOND));
        // No path was ever set for FIRST, so the expected path is an empty string, not null.
        assertEquals("", bound.getFilePath(FIRST));
        assertEquals("first.mp3", bound.getItemName(FIRST));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(),
                bound.getCacheDirectory());
        // Only the two status changes reach the listener. setItemSize, setItemFlag and
        // setItemStatusAt's progress add nothing to the list.
        assertEquals(Arrays.asList(FIRST + " QUEUED", FIRST + " DOWNLOADING"), changes);
        Intent status = last(heard, CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADING", status.getStringExtra(EXTRA + "STATUS"));
        assertEquals(FIRST, status.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void mapPastCapacityDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> deletes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2,
                (fromUri, path, result) -> deletes.add(fromUri + " " + path + " " + result));
        File file = new File(service.getCacheDir(), "first.mp3");
        assertTrue(file.createNewFile());
        map.setFilePath(FIRST, file.getPath());
        map.setFlag(FIRST, true);
        map.setStatus(SECOND, CacheItem.Status.READY);
        // Reading FIRST marks it as recently used, so SECOND is now the least recently used of the
        // two entries.
        map.isCached(FIRST);

        // A third entry goes past capacity 2 and evicts SECOND, not FIRST, because FIRST was just
        // read.
        map.setStatus("third", CacheItem.Status.READY);
        assertFalse(map.hasEntry(SECOND));
        assertTrue(map.hasEntry(FIRST));
        // FIRST is now the oldest, so this evicts it. Its file is deleted, and after idle the
        // listener gets (FIRST, path, true).
        map.setStatus("fourth", CacheItem.Status.READY);
        idle();

        assertFalse(map.hasEntry(FIRST));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(FIRST + " " + file.getPath() + " true"), deletes);
    }

    @Test
    public void saveCacheWritesTheFile() throws Exception {
        // The path need not exist, because saving records it without touching the file.
        putCached(FIRST, new File("/music/first.mp3"));
        service.setItemStatus(FIRST, CacheItem.Status.DOWNLOADED);

        start("SAVE_CACHE", "FILENAME", "saved");

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.load(service.getFileStreamPath("saved"));
        assertTrue(read.isCached(FIRST));
        assertEquals("/music/first.mp3", read.getPath(FIRST));
        assertEquals(CacheItem.Status.DOWNLOADED, read.getItem(FIRST).status);
        assertEquals("saved", last(heard, CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A second save, with ONLY_IF_CHANGED and start id 2, follows no change, so the assertion
        // below expects no service to be started.
        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertNull(shadowOf(service.getApplication()).getNextStartedService());
    }

    @Test
    public void loadCacheAndSwitchCacheTakeTheFileMap() throws Exception {
        savedMap("loaded");
        start("LOAD_CACHE", "FILENAME", "loaded");
        // getCache looks up a loaded map by its file name.
        assertTrue(AudioCacheService.getCache("loaded").isCached(FIRST));

        savedMap("switched");
        service.switchCache("switched", false);
        // SECOND is added after the switch but before the loader runs, and both it and the file's
        // FIRST are expected to survive the load.
        service.setItemStatus(SECOND, CacheItem.Status.QUEUED);
        runStartedServices();
        assertTrue(service.isCached(FIRST));
        assertTrue(service.hasEntry(SECOND));
        assertSame(AudioCacheService.getCache("switched"), service.audioCache);
        assertEquals("switched", last(heard, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));

        heard.clear();
        // No file was saved under "missing", so the expected result is an ERROR broadcast whose
        // FILE extra is empty.
        service.switchCache("missing", false);
        runStartedServices();
        assertEquals("", last(heard, CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void mergeFoldsAnotherFileIntoTheActiveCache() throws Exception {
        // There is no file named "active" either, yet the assertion below expects the map under
        // that name to become the active cache.
        service.switchCache("active", false);
        runStartedServices();
        service.setItemStatus(SECOND, CacheItem.Status.READY);
        savedMap("other");

        // Starts the loader directly. With MERGE_AND_DELETE, the test expects "other"'s entries to
        // fold into the active map, its file to be deleted, no map registered under its name, and
        // wasNotFound to report it.
        service.startService(new Intent(service, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices();

        assertTrue(service.isCached(FIRST));
        assertTrue(service.hasEntry(SECOND));
        assertSame(AudioCacheService.getCache("active"), service.audioCache);
        assertNull(AudioCacheService.getCache("other"));
        assertFalse(service.getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.wasNotFound(service, "other"));
        assertEquals("other", last(heard, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }
}
