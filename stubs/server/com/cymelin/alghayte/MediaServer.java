/*
 * Serves files from stubs/media, an endless-looking stream and a status page on a fixed loopback
 * port, using daemon handler threads. startIfNotRunning lets a later run reuse a server already
 * bound to the port. The stream handler updates the current, peak and unique listener counts under
 * the instance lock. serveStatus reads those counts under the same lock.
 */
package com.cymelin.alghayte;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app: a small media server on localhost for runs and tests, in place of
 * the remote hosts that the playlists name (http://localhost:8642/...). It serves the audio files
 * and podcast feeds in stubs/media under /media/, a live stream at /stream (stubs/media/stream.wav
 * over and over), and a SHOUTcast-style status page at /7.html whose figures it counts itself.
 *
 * Run it from the project's root: java stubs/server/com/cymelin/alghayte/MediaServer.java
 */
public final class MediaServer {
    public static final int PORT = 8642;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 64;
    private static final long STREAM_MILLIS = 60000;

    private final Path media;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private MediaServer(Path media) {
        this.media = media;
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get("stubs", "media"));
        System.out.println("Media server on http://localhost:" + PORT + "/");
    }

    /** Starts the server unless one already listens on the port. */
    public static void startIfNotRunning() throws IOException {
        try {
            start(Paths.get("stubs", "media"));
        } catch (BindException alreadyRunning) {
            // the server of an earlier run answers
        }
    }

    private static void start(Path media) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        MediaServer handler = new MediaServer(media);
        server.createContext("/media/", handler::serveFile);
        server.createContext("/stream", handler::serveStream);
        server.createContext("/7.html", handler::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "media-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = media.resolve(exchange.getRequestURI().getPath().substring("/media/".length()))
                .normalize();
        if (!file.startsWith(media) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".mp3") ? "audio/mpeg" : "audio/wav";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    /** Sends the stream's sound over and over, for a minute at most, counting the listener. */
    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] sound = Files.readAllBytes(media.resolve("stream.wav"));
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + STREAM_MILLIS;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(sound);
                out.flush();
            }
        } catch (IOException listenerLeft) {
            // the listener closed the connection
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (this) {
            // Stream status is always 1 and the song title is fixed. A SHOUTcast server instead
            // reports whether a source is connected and the song currently playing.
            figures = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + ",Stub Radio - Tone, in A";
        }
        send(exchange, 200, "text/html", ("<html><head><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>" + figures + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
