/*
 * Both workers share the volatile state of Task, which a caller on another thread can set to
 * CANCELLED. A FileTask must finish load before the Playlist(FileTask, Context) constructor copies
 * its result. A FileTask built with a playlist is the one that can be saved. The file holds a
 * timestamp, the playlist fields and a tracks array of objects, and load reads that layout back.
 * An Expander gathers tracks over one or more addTracks calls, and build wraps them in a Playlist
 * that shares its list, so tracks added after build also show up there.
 */
package com.AlteNor.bestsongs.ainer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, in order. FileTask reads and writes it as JSON in the app's files
 * folder; Expander builds one from parallel arrays of track fields.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String title;
    public final String description;
    public final String subtitle;
    public final String artwork;
    public final List<Track> tracks;

    private Playlist(String id, String name, String title, String description, String subtitle,
                     String artwork, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.subtitle = subtitle;
        this.artwork = artwork;
        this.tracks = tracks;
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(FileTask loader, Context context) {
        // Needs a load that reached FINISHED: before that, loader.playlist is null and this throws
        // NullPointerException. The tracks list is shared with the loader's playlist, not copied.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.title,
                loader.playlist.description, loader.playlist.subtitle, loader.playlist.artwork,
                loader.playlist.tracks);
    }

    /**
     * The state that FileTask and Expander run through; once cancelled, their work stops.
     */
    public abstract static class Task {

        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        /**
         * Volatile so that a cancel from another thread is seen by the checks in load and
         * addTracks.
         */
        public volatile State state = State.PENDING;

        /**
         * Overwrites any state, even FINISHED or FAILED, so isCancelled is true from here on.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Loads a playlist from a file of the app, or saves the one that it was given.
     */
    public static class FileTask extends Task {

        private Playlist playlist;
        /**
         * The time at which the loaded file was saved.
         */
        public long timestamp;

        public FileTask() {
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; content that is no playlist leaves the
         * state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            File file = context.getFileStreamPath(filename);
            // A missing file has length 0, and the FileInputStream below then throws
            // FileNotFoundException before anything is read.
            byte[] data = new byte[(int)file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            // If cancelled during the read, returns with state CANCELLED and the earlier playlist,
            // if any, left as it was.
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // optString with a null fallback makes each missing key a null field, so a
                    // track saved without a title reads back with a null title.
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                playlist = new Playlist(json.optString("id", null), json.optString("name", null),
                        json.optString("title", null), json.optString("description", null),
                        json.optString("subtitle", null), json.optString("artwork", null), tracks);
                // The timestamp is required: without it getLong throws, and the state becomes
                // FAILED even though playlist was already replaced above.
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                // Bad content is reported only through the state, not by an exception, so callers
                // must check for FINISHED after load returns.
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the FileTask(Playlist) constructor; after the no-argument one, playlist is
            // null and the loop below throws NullPointerException.
            state = State.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // org.json drops a key whose value put is given as null, so null fields are left
                // out of the file, and load turns them back into null through optString.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("subtitle", playlist.subtitle)
                        .put("artwork", playlist.artwork)
                        .put("tracks", array);
                // MODE_PRIVATE replaces any earlier file of that name in the same folder that
                // getFileStreamPath reads from in load.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from one track per file of the arrays given to addTracks.
     */
    public static class Expander extends Task {

        private final String id;
        private final String name;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] trackTypes) {
            state = State.RUNNING;
            // The four arrays are parallel: each must be at least as long as files. For example,
            // with 3 files and 2 titles, two tracks are added and then the index 2 throws
            // ArrayIndexOutOfBoundsException. A cancel stops the loop and keeps the tracks added
            // so far.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            // A cancelled expander stays CANCELLED, but build still returns a playlist of the
            // tracks gathered before the cancel.
            if (!isCancelled())
                state = State.FINISHED;
            return new Playlist(id, name, title, description, subtitle, artwork, tracks);
        }
    }
}
