package com.AlteNor.bestsongs.ainer;

/**
 * One track in the cache: its name, the path of its file, its size, whether the file is cached,
 * and the status and progress of its download.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Defaults for a new entry: empty strings, size and progress 0, not cached, READY.
     * AudioCacheMap.load sets every field.
     */
    public String name = "";
    public String path = "";
    public int size;
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * The item answered for a track that no map holds.
     */
    static CacheItem empty() {
        // A new object on every call, so changes made to it reach no map.
        return new CacheItem();
    }
}
