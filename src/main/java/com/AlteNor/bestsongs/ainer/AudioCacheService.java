/*
 * A started and bound Android service that owns the active AudioCacheMap of downloaded tracks. It
 * passes downloads, cache loads and cache saves to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services, then reacts to the local broadcasts they send
 * back. Requests arrive as intents through onStartCommand or as direct calls through the binder.
 * Each result becomes a status change on the map, which is rebroadcast under the AudioCache
 * actions. A static registry maps cache file names to in-memory maps, and a counter of running
 * downloads keeps the service in the foreground until the last one ends, when a changed map is
 * saved.
 */
package com.AlteNor.bestsongs.ainer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackMetadataHolder {

    /**
     * Capacity given to every AudioCacheMap this service creates, in the constructor, in onCreate
     * and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Process-wide registry from cache file name to map. It is created on the first registration,
     * so it stays null, and getCache returns null, until then. ConcurrentHashMap rejects null keys
     * and values, and the guards in registerCache keep them out.
     */
    private static Map<String, AudioCacheMap> mediaCaches;

    /**
     * A null or empty name is ignored. A null cache removes the entry instead of storing it, and
     * registering a name again replaces its map.
     */
    public static void registerCache(String file, AudioCacheMap cache) {
        if (file == null || file.length() <= 0)
            return;
        if (mediaCaches == null)
            mediaCaches = new ConcurrentHashMap<>();
        if (cache != null) {
            mediaCaches.put(file, cache);
            return;
        }
        mediaCaches.remove(file);
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name in the private
     * AudioCacheService preferences. Returns false for an empty name or when nothing was stored.
     * The name must be non-null, because length() is called on it before anything else.
     */
    static boolean wasNotFound(Context context, String file) {
        if (file.length() <= 0)
            return false;
        boolean result = false;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            result = sharedPreferences.getBoolean("notfound_" + file, false);
        }
        return result;
    }

    /**
     * Sets that flag to true with apply(), which writes in the background, so the call returns
     * before the value reaches disk. Nothing in this class sets the flag back to false.
     */
    private static void markNotFound(Context context, String file) {
        if (file == null || file.length() <= 0)
            return;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + file, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCache(String file) {
        AudioCacheMap result = null;
        if (file != null && file.length() > 0) {
            if (mediaCaches != null)
                result = mediaCaches.get(file);
        }
        return result;
    }

    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * these events stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs of downloads this instance started or saw begin. The set goes back to null whenever it
     * empties, which is why isPending tests for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads counted by startForegroundWith and not yet released by a receiver.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds. statusListener and completed loads stamp lastChangeTime.
     * saveStartTime is taken when a save is sent, and it is copied to lastSaveTime only when that
     * same save reports SAVED.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;

    /**
     * Name of the cache file the active map belongs to, empty until switchCache sets it. Downloads
     * are tagged with it, so the receivers can tell whether a result belongs to the active map.
     */
    String currentKey = "";
    /**
     * savingFile and loadingFile name the save or load in flight. They drop a second request for
     * the same name and ignore results for any other name. When pendingKey is non-empty, it is
     * loaded once the running save reports back.
     */
    private String savingFile, loadingFile, pendingKey;

    /**
     * Single outside listener. statusListener forwards each change to it after broadcasting the
     * change; it may be null.
     */
    private TrackMetadataHolder.StatusListener listener;

    /**
     * Field initialisers run before the constructor body, so deleteListener is already set here.
     * statusListener is attached to this map only in onCreate.
     */
    public AudioCacheService() {
        pendingKey = "";
        audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    /**
     * Saves the active map under currentKey only when hasChanged is true. startSaver still drops
     * the request when currentKey is empty or a save of that name is already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentKey, audioCache);
        }
    }

    /**
     * Every download started raises activeDownloads; the receivers lower it and leave foreground
     * at zero.
     */
    private void startForegroundWith(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the active map under the given name whether or not it changed, and registers the map
     * under that name.
     */
    final void startSave(String name) {
        startSaver(name, audioCache);
    }

    /**
     * Asks AudioCacheLoader to read the named file; the result comes back to
     * AudioCacheLoaderReceiver. A null or empty name, or the name already loading, is ignored.
     */
    final void loadCache(String name) {
        if (name == null || name.length() <= 0 ||
            name.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME", name);
        // Recorded before startService, so the receiver can match the result to this request.
        loadingFile = name;
        startService(intent);
        // This load covers a held-back request for the same name, so pendingKey is cleared to
        // avoid loading the file a second time after a save.
        if (name.equals(pendingKey))
            pendingKey = "";
    }

    /**
     * Makes the registered map for name the active one. When no map is registered, it starts an
     * empty map, registers it and asks the loader to fill that name. With absorb set, the old
     * active map is passed to absorb on the registered map before the switch, unless both are the
     * same object.
     */
    final void switchCache(String name, boolean absorb) {
        AudioCacheMap cache = getCache(name);
        if (cache == null) {
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // Attached so that changes on the new map stamp lastChangeTime and produce status
            // broadcasts.
            audioCache.statusListener = statusListener;
            registerCache(name, audioCache);
            loadCache(name);
        } else {
            // A map taken from the registry gets this service's listeners, replacing any it
            // carried before.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (absorb && audioCache != null && cache != audioCache)
                cache.absorb(audioCache);
            audioCache = cache;
        }
        // Set last in both branches, so after this method currentKey names the map held in
        // audioCache.
        currentKey = name;
    }

    /**
     * A map counts as changed when a status change happened after the last successful save
     * began; both times start at zero, so a fresh service has nothing to save.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Registers the map under name, then starts AudioCacheSaver as a foreground service, passing
     * only the name; the result reaches AudioCacheSaverReceiver. Nothing happens for a null or
     * empty name, a null map, or a save of that name already running. saveStartTime is taken
     * before the start, so status changes made during the save stay newer than it.
     */
    private void startSaver(String name, AudioCacheMap cache) {
        if (name == null || name.length() <= 0 ||
            cache == null ||
            name.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(name, cache);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME", name);
        savingFile = name;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    @Override
    public void setStatusListener(TrackMetadataHolder.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkUtils keeps a static context, which is set here before any download or delete
        // calls NetworkUtils.isConnected.
        NetworkUtils.context = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The id "audio_cache" must match
        // the one getNotificationBuilder uses. The channel has low importance, is hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The constructor already made a map, so this replaces only a map that is null or the
        // shared EMPTY_MAP. The status listener is attached in every case.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY_MAP)
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        audioCache.statusListener = statusListener;
        // Each receiver is registered at most once per instance. onDestroy unregisters it and
        // resets the field to null.
        if (downloaderReceiver == null) {
            // Covers the downloader's start, finish, progress, cancel and error events.
            IntentFilter filter = new IntentFilter("com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteNor.bestsongs.ainer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.AlteNor.bestsongs.ainer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.AlteNor.bestsongs.ainer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // A fresh registration starts with no save running, so the first save of any name is
            // allowed.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise, no load is treated as running, so the first loadCache call goes through.
            loadingFile = "";
        }
        // The updater reports on downloads that were written into a cache file other than the
        // active one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteNor.bestsongs.ainer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.AlteNor.bestsongs.ainer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.AlteNor.bestsongs.ainer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so that save's own result broadcast is no
        // longer handled here. The listeners are then detached from the map, which may still sit
        // in the registry, so it no longer calls back into this service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; unknown actions fall through to the same return.
        // START_NOT_STICKY means the system does not recreate the service after killing it with no
        // command pending.
        final String action = intent.getAction();
        if (action.equals("com.AlteNor.bestsongs.ainer.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.AlteNor.bestsongs.ainer.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME");
            // A missing or empty name falls back to the active cache name. If both are empty,
            // startSaver drops the save.
            if ((name == null ||name.length() == 0) &&
                    currentKey != null && currentKey.length() > 0) {
                name = currentKey;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // start of the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.AlteNor.bestsongs.ainer.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                startSave(name);
            }
        } else if (action.equals("com.AlteNor.bestsongs.ainer.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME");
            // Same fallback as for saving. loadCache ignores the request if the name is still
            // empty.
            if ((name == null ||name.length() == 0) &&
                    currentKey != null && currentKey.length() > 0) {
                name = currentKey;
            }
            loadCache(name);
        } else if (action.equals("com.AlteNor.bestsongs.ainer.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.AlteNor.bestsongs.ainer.AudioCache.action.DOWNLOAD")) {
            // The caller's overwrite flag, the autoplay flag and an optional PendingIntent are
            // passed straight to download.
            String fromUri = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.AlteNor.bestsongs.ainer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.AlteNor.bestsongs.ainer.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.AlteNor.bestsongs.ainer.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.AlteNor.bestsongs.ainer.AudioCache.action.DELETE")) {
            // The URI is the key of the entry whose file is removed.
            String fromUri = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Returns true when the URI is already pending, is cached with its file present, or a new
     * download was started.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent pendingIntent) {
        // A URI already in pendingDownloads is not started twice, and the call still reports
        // success.
        if (isPending(fromUri))
            return true;
        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached entry whose file still exists is set to READY and
            // reported as ALREADY_IN_CACHE instead of being fetched. A cached entry whose file has
            // vanished falls through to a fresh download.
            if (!overwrite && audioCache.isCached(fromUri)) {
                String path = audioCache.getPath(fromUri);
                if (new File(path).exists()) {
                    audioCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // The entry is set to QUEUED, the directory is created if needed, and the target path
            // is stored on the entry before the downloader starts. The intent then reads the path
            // back from the map.
            if (NetworkUtils.isConnected()) {
                audioCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                new File(audioCache.getDirectory()).mkdirs();
                String toPath = audioCache.buildFilePath(fromUri);
                audioCache.setFilePath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI", fromUri);
                intent.putExtra("com.AlteNor.bestsongs.ainer.extra.TO_PATH", audioCache.getPath(fromUri));
                intent.putExtra("com.AlteNor.bestsongs.ainer.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.AlteNor.bestsongs.ainer.extra.AUTOPLAY", autoplay);
                // Tags the download with the active cache name. The receivers compare this tag
                // with currentKey to decide whether the result goes to the active map or to
                // AudioCacheUpdater.
                intent.putExtra("com.AlteNor.bestsongs.ainer.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.AlteNor.bestsongs.ainer.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    intent.putExtra("com.AlteNor.bestsongs.ainer.extra.AUTOPLAY_INTENT", pendingIntent);
                // The downloader receives false for overwrite whatever the caller passed. The
                // caller's flag only decides above whether a cached file is fetched again.
                intent.putExtra("com.AlteNor.bestsongs.ainer.extra.OVERWRITE", false);
                ArrayList<String> mimetypes = new ArrayList<>();
                mimetypes.add("text/html");
                intent.putStringArrayListExtra("com.AlteNor.bestsongs.ainer.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                // Foreground is entered only for a download that really starts, so the
                // already-cached and offline paths leave activeDownloads alone.
                startForegroundWith(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Added in the same call that starts the downloader, so a repeat request for this
                // URI is stopped at isPending before any DOWNLOADING broadcast arrives.
                addPending(fromUri);
                return true;
            }
        }
        // False when there is no map, the URI is null or empty, or there is no network.
        return false;
    }

    /**
     * Removes the downloaded file of a cached entry in a background FileDeleteTask. Returns true
     * whenever the entry is cached, even if its path is empty. Returns false with no map, for a
     * null or empty URI, when offline, or when the entry is not cached. Whether the delete worked
     * arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;
        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isConnected()) {
                if (audioCache.isCached(fromUri)) {
                    final String path = audioCache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            FileDeleteTask deleteTask =
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                audioCache.setFlag(fromUri, false);
                                                audioCache.setStatus(fromUri, CacheItem.Status.READY);
                                                broadcastDeleted(fromUri, path);
                                            } else {
                                                broadcastErrorMessage(fromUri,
                                                        getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                            deleteTask.execute(path);
                        } else {
                            audioCache.setFlag(fromUri, false);
                            audioCache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * These setters act on the active map and do nothing while it is null, as after onDestroy.
     */
    public final void setItemSize(String fromUri, int size) {
        if (audioCache != null) {
            audioCache.setSize(fromUri, size);
        }
    }

    public final void setItemFlag(String fromUri, boolean value) {
        if (audioCache != null) {
            audioCache.setFlag(fromUri, value);
        }
    }

    public final void setItemStatusAt(String fromUri, int roundProgress,
                                      CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatusAt(fromUri, roundProgress, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatus(fromUri, status);
        }
    }

    /**
     * The getters fall back to an empty string, false or CacheItem.empty() when there is no active
     * map.
     */
    public final String getItemName(String fromUri) {
        String result = "";
        if (audioCache != null)
            result = audioCache.getName(fromUri);
        return result;
    }

    public final String getFilePath(String fromUri) {
        String result = "";
        if (audioCache != null)
            result = audioCache.getPath(fromUri);
        return result;
    }

    public final boolean isCached(String fromUri) {
        boolean result = false;
        if (audioCache != null)
            result = audioCache.isCached(fromUri);
        return result;
    }

    public final boolean hasEntry(String fromUri) {
        boolean result = false;
        if (audioCache != null)
            result = audioCache.hasEntry(fromUri);
        return result;
    }

    public final CacheItem getItem(String fromUri) {
        CacheItem result;
        if (audioCache != null)
            result = audioCache.getItem(fromUri);
        else
            result = CacheItem.empty();
        return result;
    }

    /**
     * The active map. switchCache and a merging load replace it, and onDestroy sets it to null.
     * Package-private, so other classes in this package can reach it.
     */
    AudioCacheMap audioCache;

    public final String getCacheDirectory() {
        String result = "";
        if (audioCache != null)
            result = audioCache.getDirectory();
        return result;
    }

    /**
     * Turns the map's own delete results into DELETED or ERROR broadcasts. It is attached to every
     * map this service makes active.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleteResult(String fromUri, String path, boolean result) {
                    if (result) {
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Every status change on an attached map stamps lastChangeTime, which hasChanged compares. It
     * then broadcasts STATUS_CHANGE and forwards the change to the outside listener.
     */
    private TrackMetadataHolder.StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fromUri, status);
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * One builder is reused for every download, so the foreground start and the progress updates
     * share one notification. It is created on first use, after onCreate has made the channel on
     * newer systems.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The status is sent as its enum name, which receivers can turn back into the value with
     * valueOf.
     */
    private void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.AlteNor.bestsongs.ainer.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.STATUS", status.name());
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download finishes, from the downloader receiver or the updater receiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.AlteNor.bestsongs.ainer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI", fromUri);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Answers a download request whose file is already cached, with the existing path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.AlteNor.bestsongs.ainer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI", fromUri);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that the named cache file is now part of the active map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.AlteNor.bestsongs.ainer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by deleteItem's task callback and deleteListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.AlteNor.bestsongs.ainer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI", fromUri);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no message,
     * for failures that have no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.AlteNor.bestsongs.ainer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String description) {
        Intent intent = new Intent();
        intent.setAction("com.AlteNor.bestsongs.ainer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.ERROR_MESSAGE", description);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; the extra names the cache file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.AlteNor.bestsongs.ainer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ArraySet keeps one entry per URI, so download followed by a DOWNLOADING event for the same
     * URI leaves a single entry.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null &&
                pendingDownloads.contains(uri));
    }

    /**
     * Applies downloader events to the active map. foregroundTask is true when the download was
     * tagged with currentKey. An event tagged for another cache file is still applied when the
     * active map has an entry for the URI, and is otherwise dropped, except for the hand-off to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.AUDIO_CACHE_FILENAME");
            // A download tagged with an older name arrives with foregroundTask false. For example,
            // one started under cache A and finishing after switchCache moved currentKey to B.
            boolean foregroundTask =
                    audioCacheFileName != null && audioCacheFileName.equals(currentKey);
            if ("com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the entry DOWNLOADING and adds the URI to pendingDownloads, even if
                    // this instance did not start it through download.
                    if (!foregroundTask && !audioCache.hasEntry(fromUri))
                        return;
                    String toPath = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.TO_PATH");
                    audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The flag is set to true and the status to DOWNLOADED on the active map. Then
                    // the autoplay PendingIntent, if any, is fired; a cancelled PendingIntent is
                    // ignored.
                    if (foregroundTask || audioCache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.TO_PATH");
                        audioCache.setFlag(fromUri, true);
                        audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.AlteNor.bestsongs.ainer.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.AlteNor.bestsongs.ainer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }
                        // Read before the URI leaves pendingDownloads, because isPending would be
                        // false afterwards.
                        boolean fromForeground = foregroundTask ||
                                isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only a counted download lowers the counter, which is clamped at zero. At
                        // zero the changed map is saved and stopForeground(true) removes the
                        // notification. For example, two downloads give 2; the first DOWNLOADED
                        // leaves 1 and keeps the foreground, and the second reaches 0.
                        if (fromForeground) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is also handed to
                    // AudioCacheUpdater, so that file records the result. The intent carries all
                    // the original extras plus the cache name, key and path. This runs even when
                    // the active map had no entry for the URI.
                    if (!foregroundTask) {
                        String toPath = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent svc = new Intent("com.AlteNor.bestsongs.ainer.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            svc.putExtras(intent.getExtras());
                            svc.putExtra("com.AlteNor.bestsongs.ainer.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            svc.putExtra("com.AlteNor.bestsongs.ainer.extra.KEY", fromUri);
                            svc.putExtra("com.AlteNor.bestsongs.ainer.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, svc);
                        }
                    }
                }
            } else if ("com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!foregroundTask && !audioCache.hasEntry(fromUri))
                        return;
                    // Byte counts arrive as longs and are cast to int for setProgress.
                    long progress = intent.getLongExtra("com.AlteNor.bestsongs.ainer.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.AlteNor.bestsongs.ainer.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.TO_PATH");
                    String toFileName = "";
                    // Shows only the last path segment, split at '/' or, when there is none, at
                    // '\\'. For example, "/data/cache/song.mp3" shows as "song.mp3", and a path
                    // with neither separator is shown whole.
                    if (toPath != null) {
                        toFileName = toPath;
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            toFileName = toPath.substring(index + 1);
                        }
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(toFileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the id passed to startForeground, so the foreground notification itself
                    // is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!foregroundTask && !audioCache.hasEntry(fromUri))
                        return;
                    // The status is set for every accepted event. The counter drops only for
                    // downloads tagged with currentKey or still pending, as for DOWNLOADED.
                    audioCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (foregroundTask || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.AlteNor.bestsongs.ainer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!foregroundTask && !audioCache.hasEntry(fromUri))
                        return;
                    // A message from the downloader is passed on with the URI. Without one, a
                    // generic ERROR with an empty FILE is sent.
                    audioCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (foregroundTask || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Rebroadcasts the start under the service's own DOWNLOADING action, with source and
         * target.
         */
        private void broadcastDownloading(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.AlteNor.bestsongs.ainer.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FROM_URI", fromUri);
            intent.putExtra("com.AlteNor.bestsongs.ainer.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles results of the save started by startSaver and ignores any that name a file other
     * than savingFile. Each matching result clears savingFile, so the next save of that name can
     * start, and then runs the load held in pendingKey, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.AlteNor.bestsongs.ainer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Marks the map unchanged as of the save's start; a status change made while
                    // the save ran still counts as a change.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFile = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        // loadCache clears pendingKey itself when the names match. It is cleared
                        // here as well because loadCache returns early when that name is already
                        // loading.
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.AlteNor.bestsongs.ainer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so the map still
                    // counts as changed and the next saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.AlteNor.bestsongs.ainer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
        /**
         * Sent only for the save that matched savingFile.
         */
        private void broadcastSaved(String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.AlteNor.bestsongs.ainer.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE, the loaded map is folded together
     * with the active one and its file is removed. Otherwise a load takes effect only when its
     * name is still currentKey.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Only a name other than the active one, with a map found in the registry, is
                    // merged. That map takes this service's listeners, absorbs the old active map,
                    // becomes the active map and is registered under currentKey.
                    if (intent.getBooleanExtra("com.AlteNor.bestsongs.ainer.extra.MERGE_AND_DELETE", false)) {
                        boolean mergeAndDelete = false;
                        if (!fileName.equals(currentKey)) {
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                if (cache != audioCache && audioCache != null)
                                    cache.absorb(audioCache);
                                audioCache = cache;
                                registerCache(currentKey, audioCache);
                                // The source file in app-private storage is deleted in the
                                // background with no result handling. The name is then flagged
                                // not-found, and its registry entry is dropped, so the merged map
                                // stays registered only under currentKey.
                                final File file = getFileStreamPath(fileName);
                                if (file.exists()) {
                                    final FileDeleteTask deleteTask =
                                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                                @Override
                                                public void onResult(boolean success) {}
                                            });
                                    deleteTask.execute(file.getAbsolutePath());
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (mediaCaches != null)
                                    mediaCaches.remove(fileName);
                                mergeAndDelete = true;
                            }
                        }
                        // Stamped so the merged map counts as changed for the next saveIfChanged.
                        // LOADED names the file that was merged in.
                        if (mergeAndDelete) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load for the active name switches to the registered map, merging
                        // in the previous active map when it is a different object, and counts as
                        // a change.
                        if (fileName.equals(currentKey)) {
                            switchCache(fileName, true);
                            if (fileName.equals(pendingKey))
                                pendingKey = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        } else if (fileName.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME");
                // During a merge, a missing file is only flagged not-found. Otherwise a missing
                // file for the running load ends it with a generic error.
                if (intent.getBooleanExtra("com.AlteNor.bestsongs.ainer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.AlteNor.bestsongs.ainer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.FILENAME");
                // Errors during a merge are ignored. Other errors end the running load with a
                // generic error.
                if (!intent.getBooleanExtra("com.AlteNor.bestsongs.ainer.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. For example, a download started under cache A may finish
     * after the switch to B, whose map lacks the URI. The downloader receiver then skips its
     * count, and the count is released here once the updater reports.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.AlteNor.bestsongs.ainer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.PATH");
                    // SAVED fires the autoplay intent if one was requested, then broadcasts
                    // DOWNLOADED whether or not the URI is pending.
                    if (intent.getBooleanExtra("com.AlteNor.bestsongs.ainer.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.AlteNor.bestsongs.ainer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.AlteNor.bestsongs.ainer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases a pending count; no status or broadcast is
                // sent.
                String fromUri = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.AlteNor.bestsongs.ainer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same for an update that failed: the pending count is released and nothing is
                // broadcast.
                String fromUri = intent.getStringExtra("com.AlteNor.bestsongs.ainer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
