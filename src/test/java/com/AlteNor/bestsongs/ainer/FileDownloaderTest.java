/*
 * Tests of the download path of AudioCacheService against a local HttpServer. The server answers
 * every path with the same SONG bytes, sends text/html for paths starting /page and status 404 for
 * paths starting /missing. Each test starts a download, runs the started services through
 * AndroidHost, then checks the cached file, the status sequence, the broadcasts, the foreground
 * notification and whether the autoplay PendingIntent was sent.
 */
package com.AlteNor.bestsongs.ainer;

import static com.AlteNor.bestsongs.ainer.AndroidHost.CACHE;
import static com.AlteNor.bestsongs.ainer.AndroidHost.EXTRA;
import static com.AlteNor.bestsongs.ainer.AndroidHost.idle;
import static com.AlteNor.bestsongs.ainer.AndroidHost.last;
import static com.AlteNor.bestsongs.ainer.AndroidHost.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * 17 ASCII bytes. Only the Content-Type header makes them an audio response, and the progress
     * check compares against their length.
     */
    private static final byte[] SONG = "not really an mp3".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private List<Intent> heard;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Headers are set before sendResponseHeaders, which fixes them. The body length is the
        // same for every reply, so even the 404 carries SONG.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        // With no executor set, HttpServer handles requests on the thread that start() creates, so
        // the server answers while the test thread blocks on a download.
        server.start();
        heard = AndroidHost.listen();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * autoplayed later scans the application's sent broadcasts for the action "autoplay", which
     * shows whether the service fired this PendingIntent.
     */
    private PendingIntent autoplay() {
        return PendingIntent.getBroadcast(service, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplayed() {
        for (Intent intent : shadowOf(service.getApplication()).getBroadcastIntents()) {
            if ("autoplay".equals(intent.getAction()))
                return true;
        }
        return false;
    }

    @Test
    public void downloadPutsTheTrackInTheCacheFolder() throws Exception {
        String uri = url("/song.mp3");
        List<CacheItem.Status> statuses = new ArrayList<>();
        service.setStatusListener((fromUri, status) -> statuses.add(status));

        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay()), 0, 1);
        // After the main looper runs, the service is expected to be in the foreground with a
        // notification.
        idle();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Runs only the next started service, the downloader, so the progress notification can be
        // read before the rest finishes.
        AndroidHost.runNextStartedService();
        // DOWNLOADING, then PROGRESS: the notification shows the bytes so far.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Notification progress = shadowOf((NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // Progress equals the whole body, 17 bytes, because the body arrives in one read.
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        runStartedServices();

        String path = service.getFilePath(uri);
        assertTrue(path.startsWith(service.getCacheDirectory() + "/"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        // Exactly three statuses are expected: QUEUED when the download is requested, DOWNLOADING
        // when it starts, and DOWNLOADED when it ends.
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING,
                CacheItem.Status.DOWNLOADED), statuses);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
            Intent broadcast = last(heard, CACHE + "broadcast." + action);
            assertEquals(uri, broadcast.getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(path, broadcast.getStringExtra(EXTRA + "TO_PATH"));
        }
        assertTrue(autoplayed());
        // Once the download is done, the foreground notification is expected to be removed.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedDownloadsStartNothingOrEndInError() throws Exception {
        String uri = url("/song.mp3");
        // The first download completes, so the next request for the same URI finds the track
        // cached.
        service.downloadItem(uri);
        runStartedServices();

        // The request is accepted, hence true, but it starts no service and shows no notification,
        // only an ALREADY_IN_CACHE broadcast.
        assertTrue(service.downloadItem(uri));
        idle();
        assertEquals(uri, last(heard, CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(service.getApplication()).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // /page.mp3 comes back as text/html and /missing.mp3 as a 404. Each is expected to end in
        // ERROR status with an error message and leave no file at its path.
        for (String bad : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            assertTrue(service.downloadItem(bad));
            runStartedServices();
            Intent error = last(heard, CACHE + "broadcast.ERROR");
            assertEquals(bad, error.getStringExtra(EXTRA + "FILE"));
            assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(bad).status);
            assertFalse(new File(service.getFilePath(bad)).exists());
        }
        assertNull(shadowOf(service).getLastForegroundNotification());

        // With no active network, downloadItem is expected to refuse at once and return false.
        shadowOf((ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(url("/other.mp3")));
    }

    @Test
    public void downloadForAnInactiveCacheIsRecordedInItsFile() throws Exception {
        String uri = url("/song.mp3");
        service.switchCache("first", false);
        runStartedServices();
        service.download(uri, false, true, autoplay());
        // The cache is switched away before the download has run, so it finishes for a cache that
        // is no longer active.
        service.switchCache("second", false);

        runStartedServices();

        // The result is expected in the saved file of "first", not in the active "second" map.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(service.getFileStreamPath("first"));
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
        assertFalse(service.hasEntry(uri));
        assertEquals(uri, last(heard, CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(autoplayed());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
