/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the intent action: loading
 * and saving go through Playlist.FileTask, and expansion builds a new Playlist with
 * Playlist.Expander from string-array resources. The loaded or expanded playlist is kept in a
 * static field that other code reads and replaces through getCurrentPlaylist and
 * setCurrentPlaylist. Each status change passes through setStatus, which also writes it to shared
 * preferences, so the static isLoading, isSaving and isExpanding checks work without a service
 * instance. A cancel intent is handled in onStartCommand, outside the request queue, by flagging
 * whichever task is running.
 */
package com.AlteNor.bestsongs.ainer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus; it is volatile because broadcastError and onDestroy can read
     * it on a different thread from the worker that writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The task and expander of the request in progress, published in volatile fields so the
     * main-thread cancel path in onStartCommand and onDestroy can flag them while the worker runs
     * them.
     */
    private volatile Playlist.FileTask fileTask;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a cancel intent and checked by the load and expand paths before they report a
     * result.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    private final static String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private final static String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";
    private final static String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private final static String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

    private final static String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private final static String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_STATUS = getExtraPrefix() + "STATUS";
    private final static String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";

    private final static String PREFERENCES_NAME = "com.AlteNor.bestsongs.ainer.Audio532996.PlaylistManager";
    private final static String PREFERENCE_STATUS = "STATUS";

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist; without this
     * extra the load path would default to one day.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Static so the playlist outlives this service instance; the expand and save requests work on
     * whatever is stored here.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Requests run in arrival order on the IntentService worker thread. Unrecognised
            // actions, including the cancel action that onStartCommand also queues, fall through
            // every branch and do nothing.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Zero or a negative value disables the age check; an intent without the extra
                // gets DateUtils.DAY_IN_MILLIS.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel can land on the service flag, the file task or a leftover expander,
                    // and any one of them turns the result into CANCELLED_LOADING even if a
                    // playlist was produced.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast goes out, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);

                    } else {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason set inside loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a setCurrentPlaylist call from another thread cannot
                // swap the source partway through expansion.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {

                    final String playlistId = sourcePlaylist.id;

                    // The four resource ids name parallel string arrays that are handed together
                    // to addTracks. A missing extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows expansion only when the flag is set and the filename is not
                    // empty.
                    final boolean savePlaylistAfterExpanding =
                            !"".equals(filename)
                            &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;

                    } else {

                        Resources res = getResources();

                        if (res != null) {

                            // Assigned to the field before addTracks runs, so a cancel arriving
                            // during the build can reach this expander through onStartCommand or
                            // onDestroy.
                            expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);

                            final String[] files;
                            final String[] titles;
                            final String[] descriptions;
                            final String[] trackTypes;

                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            expander.title = sourcePlaylist.title;
                            expander.description = sourcePlaylist.description;
                            expander.subtitle = sourcePlaylist.subtitle;
                            expander.artwork = sourcePlaylist.artwork;

                            expandedPlaylist = expander
                                    .addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes
                                    )
                                    .build();

                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // A cancel that arrives during addTracks or build lands here; a null expander
                    // means expansion was never attempted. A cancel already reported above is not
                    // reported again.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING &&
                            (expander == null || !expander.isCancelled())) {

                        if (expandedPlaylist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told about the expanded playlist before any
                            // broadcast goes out, and currentPlaylist is replaced before
                            // sendBroadcast so receivers read the expanded version.
                            AudioService.playlistExpanded(expandedPlaylist);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);

                            // The save runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED and then either PLAYLIST_SAVED or an error.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
                // filename ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    // Saves the playlist to the given file and broadcasts the result.
    private void savePlaylist(final Playlist playlist, final String filename) {

        // Used only as a flag: it stays null after a successful save, and any non-null value means
        // one error broadcast goes out at the end.
        String error;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Kept in the shared field so onDestroy can see that a save is in progress.
            fileTask = new Playlist.FileTask(playlist);

            try {
                fileTask.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                error = null;

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                error = "";
            }

        } else {

            setStatus(PlaylistStatus.ERROR_SAVING);
            error = "";
        }

        if (error != null) {
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(final String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is read from the field, so callers set the status first. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Every status change goes through here, so the in-memory field and the stored preference are
     * updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCE_STATUS, status);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;

        PlaylistStatus status;

        // The task is published before load starts, so a cancel arriving during the read can mark
        // it CANCELLED.
        fileTask = new Playlist.FileTask();

        try {
            // The current time is taken before the read, so the time the load takes does not count
            // toward the file's age.
            long dateNow = System.currentTimeMillis();

            fileTask.load(this, filename);

            // A cancelled or failed load yields no playlist; the caller reports a cancel, and a
            // failed read is ERROR_LOADING.
            if (!fileTask.isCancelled() && fileTask.state != Playlist.FileTask.State.FAILED) {

                long dateLoaded = fileTask.timestamp;
                long ageMillisecs = dateNow - dateLoaded;

                // Example: now is 10,000, the file timestamp is 4,000 and the max age is 5,000, so
                // the age is 6,000, which exceeds the limit; the status becomes STALE and null is
                // returned. A timestamp later than now gives a negative age and is treated as
                // stale too.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {

                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = new Playlist(fileTask, this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.playlistLoaded(playlist);
            } else if (fileTask.state == Playlist.FileTask.State.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;

        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND instead of ERROR_LOADING, and no stack trace
            // is printed for it.
            status = PlaylistStatus.NOT_FOUND;

        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(status);

        return playlist;
    }

    /**
     * commit writes synchronously, so the status is on disk by the time the caller's next
     * broadcast goes out.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE
                );

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {

        // A task whose status is SAVING is left untouched, so only a pending or running load is
        // marked CANCELLED when the service is destroyed.
        if (status != PlaylistStatus.SAVING && fileTask != null
                && (
                fileTask.state == Playlist.FileTask
                        .State.PENDING || fileTask.state == Playlist.FileTask.State.RUNNING
        )
                ) {

            fileTask.state = Playlist.FileTask.State.CANCELLED;
        }

        if (expander != null) {
            if (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * These checks read only the stored status, so they reflect the last value written even when
     * no service instance is running.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return
                status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving here as well as loading, since an expand request can end with
        // a save.
        return
                status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL_PLAYLIST.equals(action)) {

                cancelled = true;

                if (fileTask != null) {
                    fileTask.state = Playlist.FileTask.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The intent is still passed to super below, so it is also queued, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return "com.AlteNor.bestsongs.ainer.Audio532996.PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "com.AlteNor.bestsongs.ainer.PlaylistManager.extra.";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
     * back through valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE
                );

        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
            status =
                    PlaylistStatus
                            .valueOf(sharedPreferences
                                    .getString(PREFERENCE_STATUS,
                                            PlaylistStatus.UNKNOWN.name()
                                    ));
        }

        return status;
    }

}
