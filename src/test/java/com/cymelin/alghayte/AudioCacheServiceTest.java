/*
 * Exercises AudioCacheService against a local HttpServer that serves one body under three paths:
 * normal audio, audio whose second half trickles, and a response with an HTML content type.
 * Requests reach the service as startService intents, which Host.runStartedServices delivers.
 * Downloads end on other threads, so each test polls with Host.await until the item's CacheState
 * changes. Every test points the service at the shared map file, and tearDown clears Host's
 * statics so the next test starts empty.
 */
package com.cymelin.alghayte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The shared map file name. Host.reset drops its registration after each test.
     */
    private static final String MAP = AudioCacheMap.SHARED_FILE;
    /**
     * A 20000-byte body; the download test compares the saved file with it byte for byte.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The slow handler waits on this latch for 10 ms per byte. Counting it down in tearDown makes
     * each wait return at once, so the handler can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", false));
        // Its path ends in .mp3, but the HTML content type is what the refusal test relies on.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", true));
        // With no executor set, exchanges are handled on the server's own thread, apart from the
        // test thread that polls.
        server.start();
        // Binding creates the single service instance that the started intents below are delivered
        // to.
        service = Host.bind(AudioCacheService.class);
        // as a screen does when it binds
        service.setCurrentFile(MAP);
        Host.runStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        // Released before stopping the server, so a slow response still being written ends quickly
        // and does not hold stop(0) up.
        release.countDown();
        server.stop(0);
        Host.reset();
    }

    /** Sends the song; a slow one's second half trickles until the test ends. */
    private void respond(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length lets the client know when the body is complete.
        exchange.sendResponseHeaders(200, SONG.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first half goes out in one write. In the slow case each of the remaining 10000
            // bytes waits 10 ms, about 100 s in all, far past the 10 s await. This keeps a slow
            // download in DOWNLOADING long enough to cancel.
            out.write(SONG, 0, SONG.length / 2);
            for (int i = SONG.length / 2; i < SONG.length; i++) {
                if (slow) {
                    out.flush();
                    release.await(10, TimeUnit.MILLISECONDS);
                }
                out.write(SONG[i]);
            }
        } catch (InterruptedException e) {
            // Wraps the interrupt, because the handler may only throw IOException.
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void request(String action, String url) throws Exception {
        // Robolectric only queues a started service; the intent reaches the service when
        // runStartedServices is called on the next line.
        app.startService(new Intent(action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        Host.runStartedServices();
    }

    private CacheItem.CacheState state(String url) {
        return service.getItem(url).state;
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null means the download notification is not posted, or was posted and then cancelled.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadKeepsTheTrackAndSavesTheMapThatANewServiceLoads() throws Exception {
        String url = url("/song.mp3");
        request(AudioCacheService.ACTION_DOWNLOAD, url);
        Host.await(() -> state(url) == CacheItem.CacheState.DOWNLOADED);
        // The cached path is read from the service, so the test depends on no file name of its
        // own.
        File file = new File(service.getFilePath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(url).saved);
        assertNull(downloadNotification());
        assertTrue(app.getFileStreamPath(MAP).exists());

        // Destroys the first service and runs any starts queued so far. Host.reset then also drops
        // the in-memory shared map, so the new service must get the entry from the map file on
        // disk.
        service.onDestroy();
        Host.runStartedServices();
        Host.reset();
        AudioCacheService next = Host.bind(AudioCacheService.class);
        next.setCurrentFile(MAP);
        Host.runStartedServices();
        assertTrue(next.isSaved(url));
        assertEquals(file.getPath(), next.getFilePath(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/song.mp3");
        request(AudioCacheService.ACTION_DOWNLOAD, url);
        Host.await(() -> state(url) == CacheItem.CacheState.DOWNLOADED);
        File file = new File(service.getFilePath(url));

        // The cached file exists here, so the delete has something to remove.
        request(AudioCacheService.ACTION_DELETE, url);
        Host.await(() -> !service.isSaved(url));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, state(url));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        request(AudioCacheService.ACTION_DOWNLOAD, url);
        // Only the slow path keeps this state long enough to be seen.
        Host.await(() -> state(url) == CacheItem.CacheState.DOWNLOADING);

        // Called on the service directly, not through an intent.
        service.cancelDownload(url);
        Host.await(() -> state(url) == CacheItem.CacheState.CANCELLED);
        // No partial file is left behind.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void anUnacceptableTypeIsRefused() throws Exception {
        String url = url("/page.mp3");
        request(AudioCacheService.ACTION_DOWNLOAD, url);
        Host.await(() -> state(url) == CacheItem.CacheState.ERROR);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isSaved(url));
        assertNull(downloadNotification());
    }

    @Test
    public void theFirstFileSetKeepsTheEntriesGatheredBefore() {
        // Clears the shared map registration. The service made here comes from Robolectric
        // directly, not through Host, so it starts with no current file.
        AudioCacheService.registerCacheMap(MAP, null);
        AudioCacheService fresh = Robolectric.setupService(AudioCacheService.class);
        // The flag is set before any map file is chosen.
        fresh.setItemFlag(url("/song.mp3"), true);
        fresh.setCurrentFile(MAP);
        assertTrue(fresh.isSaved(url("/song.mp3")));
    }

    @Test
    public void aCachedTrackOrAnOfflineRequestLeavesNoNotification() throws Exception {
        String url = url("/song.mp3");
        request(AudioCacheService.ACTION_DOWNLOAD, url);
        Host.await(() -> state(url) == CacheItem.CacheState.DOWNLOADED);

        // A repeated request for a track already downloaded leaves it READY at once, with no
        // await, and posts nothing.
        request(AudioCacheService.ACTION_DOWNLOAD, url);
        assertEquals(CacheItem.CacheState.READY, state(url));
        assertNull(downloadNotification());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a request for an uncached track posts no notification either.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        request(AudioCacheService.ACTION_DOWNLOAD, url("/slow.mp3"));
        assertNull(downloadNotification());
    }
}
