package com.AlteNor.bestsongs.ainer;

/**
 * Only the part of the app's audio service that the playlist manager calls: it keeps the playlist
 * that the app plays. The player itself is not part of this code.
 */
public class AudioService {

    /**
     * Volatile because PlaylistManager writes it on its worker thread while other threads read it.
     */
    static volatile Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
