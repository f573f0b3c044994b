/*
 * Keeps one single-thread executor, so downloads run one at a time in arrival order, and a map
 * from uri to Download so a CANCEL can find its job. Each Download opens an HTTP connection,
 * checks status and content type, copies the body to the target file in 8 KiB blocks while
 * broadcasting progress, and ends with CANCELLED, ERROR or DOWNLOADED. Its map entry is removed on
 * the main thread, and the service stops itself when none remain.
 */
package com.cymelin.alghayte;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that downloads a uri over HTTP to a file, one request after another, and tells
 * AudioCacheService how it goes by local broadcasts that carry the request's extras. A CANCEL
 * request stops the download of its uri, queued or running.
 */
public class FileDownloader extends Service {
    /**
     * Reply action prefix; the outcome name is appended, as in BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.cymelin.alghayte.FileDownloader.broadcast.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Queued and running downloads by their uri. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if ("com.cymelin.alghayte.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL for an unknown uri stops the service when it is idle, so a stray cancel
            // does not leave it running.
            Download download = downloads.get(fromUri);
            if (download != null)
                download.cancel();
            else if (downloads.isEmpty())
                stopSelf();
        } else if (fromUri != null) {
            // A second request for the same uri replaces the first in the map, so CANCEL reaches
            // only the newer job; the two-argument remove later keeps the older job from removing
            // the newer entry.
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets already queued jobs run but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    private class Download implements Runnable {
        private final Intent request;
        private final String fromUri;
        /**
         * volatile because cancel runs on the main thread while run reads the flag on the executor
         * thread.
         */
        private volatile boolean cancelled;
        private HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        }

        /** A running download stops at its next block of data. */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            String error = null;
            try {
                // A job cancelled while still queued never connects and goes straight to
                // CANCELLED.
                if (!cancelled)
                    download(file);
            } catch (IOException e) {
                // String.valueOf turns a null message into text, so the ERROR reply always carries
                // a message.
                error = String.valueOf(e.getMessage());
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            // A cancelled or failed download deletes its file, so no partial file stays at the
            // target path.
            if (cancelled || error != null)
                file.delete();
            // Cancel is checked first, so a job that was cancelled and also failed reports
            // CANCELLED.
            if (cancelled)
                broadcast(reply("CANCELLED"));
            else if (error != null)
                broadcast(reply("ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error));
            else
                broadcast(reply("DOWNLOADED"));
            // Removal and the idle check run on the main thread, the same thread as
            // onStartCommand, so a new request cannot arrive between the isEmpty check and
            // stopSelf.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloads.remove(fromUri, Download.this);
                    if (downloads.isEmpty())
                        stopSelf();
                }
            });
        }

        private void download(File file) throws IOException {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.cymelin.alghayte.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Only 200 counts as success; any other status, such as 404, becomes an ERROR with the
            // code and the server's message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra("com.cymelin.alghayte.extra.UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without parameters and in lower case: "Text/HTML;
            // charset=UTF-8" is looked up as "text/html", so list entries must be lower case to
            // match.
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type);
            // getContentLength gives -1 when unknown; clamped to 0, so progress shows a total of 0
            // and the length check below never fails.
            long total = Math.max(0, connection.getContentLength());
            broadcast(reply("DOWNLOADING"));
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgressTime = 0;
                // The cancel flag is checked before each read, so a cancel takes effect within one
                // block.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // A few updates a second are enough for the progress notification.
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first block always reports and later
                    // reports come at most every 500 ms.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        broadcast(reply("PROGRESS")
                                .putExtra("com.cymelin.alghayte.extra.PROGRESS_BYTES", done)
                                .putExtra("com.cymelin.alghayte.extra.TOTAL_BYTES", total));
                    }
                }
                // Fewer bytes than the declared length means the body ended early: 3000000 of
                // 5000000 bytes is an error and the file is deleted.
                if (!cancelled && done < total)
                    throw new IOException("Connection closed after " + done + " of " + total + " bytes");
            }
        }

        /** Every reply carries the request's extras, autoplay and cache file name among them. */
        private Intent reply(String name) {
            // The action names the outcome, and the copied extras let the receiver match the reply
            // to its request.
            return new Intent(BROADCAST + name).putExtras(request);
        }

        private void broadcast(Intent reply) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(reply);
        }
    }
}
