/*
 * Fetches a stream server's one-line status page and parses it off the main thread. doInBackground
 * derives the page address from the stream url, reads the body and parses its seven
 * comma-separated values into a LoadResult, recording any failure as a negative code in error.
 * onPostExecute then reports that code, if any, before it always delivers a result, which is empty
 * on failure. url and error are written on the worker thread and read on the main thread, an order
 * AsyncTask guarantees.
 */
package com.cymelin.alghayte;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's /7.html page (SHOUTcast's one-line status:
 * current listeners, stream status, peak, max and unique listeners, bitrate and song title) and
 * hands it to the listener on the main thread.
 */
public class MetadataFetchTask extends MetadataTask<String, LoadResult> {

    /**
     * Receives a stream's status. After {@link #onError} it still receives {@code onLoaded} with
     * {@link LoadResult#empty()}, so the screen's waiting dialog closes.
     */
    public interface LoadListener {
        void onLoaded(LoadResult result);

        /**
         * {@code code} is -1 when the server has no status page and -3 when the page isn't one;
         * the screens then skip the fetch for that stream url. -2, a failed connection, may pass.
         */
        void onError(String url, int code);
    }

    private final LoadListener listener;
    private String url;
    /**
     * Zero while all goes well; doInBackground sets it to -1, -2 or -3 and onPostExecute reports
     * it.
     */
    private int error;

    public MetadataFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Keeps the stream's scheme, host and port and replaces its path with /7.html. A url
            // with no port gives -1, which makes the new URL use the scheme's default port; a
            // stream at path /live on port 8000 is asked for /7.html on port 8000.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers send the page only to a browser; anything else gets the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any other status, such as 404, is taken to mean the server has no status page,
                // and is reported as -1.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -1;
                    return LoadResult.empty();
                }
                LoadResult result = parse(read(connection.getInputStream()));
                if (result == null) {
                    error = -3;
                    return LoadResult.empty();
                }
                return result;
            } finally {
                // Runs on every path out of the inner try, the early returns included, so the
                // connection is released even when parsing fails.
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            // An unparsable url is treated like a server without a page, so the screen stops
            // asking for it.
            error = -1;
        } catch (IOException e) {
            // Reached both for a failed connect and for a read that breaks partway.
            error = -2;
        }
        return LoadResult.empty();
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // The error is reported before the empty result, so the listener can mark the url before
        // its dialog closes.
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onLoaded(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            // The body is decoded only once all bytes are in, so a character split across two
            // reads stays whole.
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The page's text is one line of seven values; the song title, last, may hold commas. */
    private static LoadResult parse(String page) {
        // Strips every tag, then splits into at most seven parts so that commas in the title stay
        // in the seventh. For example, <body>3,1,10,100,5,128,Song, Live</body> gives six numbers
        // and the title "Song, Live", which is left untrimmed.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven values means the page is not a status line, and null makes the caller
        // report -3.
        if (values.length < 7) {
            return null;
        }
        try {
            return new LoadResult(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            // A non-numeric field also counts as a page that is not a status line.
            return null;
        }
    }
}
