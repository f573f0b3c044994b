/*
 * Checks that MetadataFetchTask turns a stream host's status page into a LoadResult. On failure
 * the task must report an error code and then the empty result. The asset and remote tag tasks
 * must hand a TrackInfo, or null, to their callback. A local HttpServer plays the stream host.
 * Every callback is appended to heard in arrival order, so the asserts check both the content and
 * the sequence of the calls.
 */
package com.cymelin.alghayte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds mixed values: LoadResults, "url code" strings, TrackInfo objects and null.
     */
    private final List<Object> heard = new ArrayList<>();
    private final MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
        @Override
        public void onLoaded(LoadResult result) {
            heard.add(result);
        }

        @Override
        public void onError(String url, int code) {
            heard.add(url + " " + code);
        }
    };
    private HttpServer server;
    /**
     * The handler reads status and page on each request, so a test can change them between fetches
     * against one server.
     */
    private int status;
    private String page;

    /** A stream server whose /7.html answers as the fields say, and with audio to a non-browser. */
    private String streamUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL. The URL names
        // the root with a ;stream.mp3 suffix and only /7.html is served, so the task must derive
        // the status page address itself.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only a User-Agent containing Mozilla gets the page; any other agent gets audio-like
            // bytes. Parsing therefore succeeds only if the task sends a browser-like agent.
            byte[] body = (agent != null && agent.contains("Mozilla") ? page : "\u00ff\u00fb audio")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void fetch(String url) throws Exception {
        // get() waits for the background work. Host.idle then lets the listener calls, which are
        // delivered on the main thread, run before the asserts.
        new MetadataFetchTask(listener).execute(url).get();
        Host.idle();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void statusPageParsesIntoItsSevenFields() throws Exception {
        status = 200;
        // The fields split at the first six commas only: 12,1,40,100,9,128. The rest, including
        // its own comma, becomes the title.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, Live at Home</body></html>";
        fetch(streamUrl());

        assertEquals(1, heard.size());
        LoadResult result = (LoadResult) heard.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Live at Home", result.getSongTitle());
    }

    @Test
    public void anUnusablePageReportsItsCodeThenTheEmptyResult() throws Exception {
        String url = streamUrl();
        // The expected codes are: a 404 gives -1, a page without figures gives -3, and a refused
        // connection on port 1 gives -2. Each error is followed by LoadResult.empty(), which must
        // compare equal across calls.
        status = 404;
        page = "";
        fetch(url);
        status = 200;
        page = "<html><body>No status here</body></html>";
        fetch(url);
        fetch("http://127.0.0.1:1/stream");

        assertEquals(Arrays.asList(url + " -1", LoadResult.empty(), url + " -3",
                LoadResult.empty(), "http://127.0.0.1:1/stream -2", LoadResult.empty()), heard);
    }

    @Test
    public void fileTagsReachTheListenerAndAnUnreadableFileGivesNull() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio624350/tone.wav");
        // The shadow looks up metadata by a DataSource equal to the one the task sets: same
        // descriptor, offset and length.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(),
                file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String remote = "http://127.0.0.1:1/gone.mp3";
        // The remote source is keyed by its URL with empty headers, so the task's setDataSource
        // throws and its callback gets null.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(remote, new HashMap<String, String>()),
                new IllegalArgumentException());

        new AssetMetadataTask(heard::add).execute(file).get();
        new RemoteMetadataTask(heard::add).execute(remote).get();
        Host.idle();

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("The Artist", info.artist);
        assertEquals("The Album", info.album);
        assertEquals("1999", info.year);
        assertNull(heard.get(1));
        assertEquals(2, heard.size());
    }
}
