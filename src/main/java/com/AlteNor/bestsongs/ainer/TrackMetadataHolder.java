package com.AlteNor.bestsongs.ainer;

/**
 * Holds the cache entries of tracks and tells a listener when the status of one changes.
 */
public interface TrackMetadataHolder {

    interface StatusListener {
        /**
         * fromUri names the track whose entry changed; status is its new one.
         */
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);
}
