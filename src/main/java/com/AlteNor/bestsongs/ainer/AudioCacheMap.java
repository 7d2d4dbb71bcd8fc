package com.AlteNor.bestsongs.ainer;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache of tracks, keyed by track URI. It holds at most capacity tracks; past that the least
 * recently used one is dropped and, where its file is cached, the file is deleted and the result
 * reported to deleteListener. Its methods may be called from the saver, loader and updater
 * threads, so they lock the map.
 */
public class AudioCacheMap {

    /**
     * Called on the main thread once a background delete has finished. result is what File.delete
     * returned.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean result);
    }

    /**
     * Holds nothing: with a capacity of 0 every track put into it is dropped at once.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    TrackMetadataHolder.StatusListener statusListener;

    private final int capacity;

    /**
     * In order of use, the least recently used first.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                // Runs after every put. Access order (the third constructor argument) moves an
                // entry to the end on get and put, so eldest is the least recently used. For
                // example, with capacity 2: put a, put b, get a, put c drops b.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    if (size() <= capacity)
                        return false;
                    // Only entries flagged cached have their file deleted; an uncached entry with
                    // a path leaves its file alone. The entry is gone from the map before the
                    // background delete runs.
                    if (eldest.getValue().cached)
                        deleteFile(eldest.getKey(), eldest.getValue().path);
                    return true;
                }
            };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * deleteListener is read when the result arrives, so a listener set after the eviction still
     * gets it.
     */
    private void deleteFile(final String fromUri, final String path) {
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onResult(boolean success) {
                if (deleteListener != null)
                    deleteListener.onDeleteResult(fromUri, path, success);
            }
        }).execute(path);
    }

    private static String fileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * The entry of the URI, made when it has none.
     */
    private CacheItem entry(String fromUri) {
        // Callers must hold the lock. get counts as a use and moves the entry to the end. Putting
        // a new entry can evict the eldest one.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.name = fileName(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            entry(fromUri).status = status;
        }
        // The listener runs after the lock is released.
        if (statusListener != null)
            statusListener.onStatusChanged(fromUri, status);
    }

    /**
     * Progress and status are set under two separate locks, so a reader can see the new progress
     * with the old status.
     */
    public void setStatusAt(String fromUri, int progress, CacheItem.Status status) {
        synchronized (this) {
            entry(fromUri).progress = progress;
        }
        setStatus(fromUri, status);
    }

    public synchronized void setFlag(String fromUri, boolean cached) {
        entry(fromUri).cached = cached;
    }

    public synchronized void setSize(String fromUri, int size) {
        entry(fromUri).size = size;
    }

    public synchronized void setFilePath(String fromUri, String path) {
        entry(fromUri).path = path;
    }

    /**
     * An unknown URI answers from the empty item: not cached, path "". Reading through getItem
     * counts as a use and changes the eviction order.
     */
    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    /**
     * containsKey does not count as a use, so the order is left as it is.
     */
    public synchronized boolean hasEntry(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized String getName(String fromUri) {
        return getItem(fromUri).name;
    }

    /**
     * Returns the item held in the map, not a copy. For an unknown URI it returns a new empty
     * item, so writes to that item never reach the map.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The shared Music folder, which downloads go to.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /**
     * A path in getDirectory that keeps the file name of the URI; the prefix of the URI's hash
     * keeps two URIs with the same file name apart.
     */
    public String buildFilePath(String fromUri) {
        // Negative hashes print unsigned, so a hash of -1 gives "ffffffff_song.mp3".
        return new File(getDirectory(),
                Integer.toHexString(fromUri.hashCode()) + "_" + fileName(fromUri)).getPath();
    }

    /**
     * Adds the tracks of the other map, replacing those under the same URI.
     */
    public synchronized void absorb(AudioCacheMap other) {
        // Locks this map, then the other. Both maps then hold the same CacheItem objects. Putting
        // past capacity evicts from this map and deletes the files of cached entries.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Writes the tracks as a JSON array, the least recently used first.
     */
    public void save(File file) throws IOException {
        // The JSON is built under the lock and written after it is released, so the file I/O does
        // not hold the map. Iterating does not change the access order.
        JSONArray array = new JSONArray();
        synchronized (this) {
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("name", item.name)
                            .put("path", item.path)
                            .put("size", item.size)
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }
        // Overwrites any earlier contents of the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the tracks that save wrote to the file; a missing file throws FileNotFoundException.
     */
    public void load(File file) throws IOException {
        // A missing file has length 0 here; FileInputStream then throws FileNotFoundException.
        byte[] data = new byte[(int)file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            // Items are put in file order, so the order that save wrote is restored. Past
            // capacity, the earliest items are evicted and their cached files are deleted. A
            // failure partway keeps the items already put.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.name = object.getString("name");
                item.path = object.getString("path");
                item.size = object.getInt("size");
                item.cached = object.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown name, which is caught
                // below.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                synchronized (this) {
                    items.put(object.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
