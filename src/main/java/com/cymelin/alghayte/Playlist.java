/*
 * Holds one playlist's tracks and walks them in sequential or shuffled order. The order list
 * always has one entry per track; positionOf and indexAt translate between a track index and its
 * place in play order, and next and previous go through them, with order followed only when
 * shuffleMode is SHUFFLE. PlaylistExpander gathers AudioItems on a worker thread, fetching podcast
 * feeds, and build copies them into a new Playlist. PlaylistLoader writes a playlist to a JSON
 * file and reads one back. The volatile flags in both builders let the main thread cancel work
 * running elsewhere or watch its progress.
 */
package com.cymelin.alghayte;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist screen, the current track and the play order. A playlist is built by
 * a PlaylistExpander, from the screen's resource arrays or, for a podcast entry, from its feed,
 * and saved and loaded by a PlaylistLoader. Two playlists with the same id are the same playlist.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The identity isSamePlaylist compares; the expander uses the path when no id was given.
     */
    public final String id;
    /** The playlist's path, "AudioNNNN/playlist_…"; its first segment is the asset folder. */
    public final String path;
    /**
     * The part of path before its first slash, or empty when path is null or has no slash; for
     * Audio0001/playlist_a it is Audio0001.
     */
    public final String folder;
    public final String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** The player's state as the screen last saw it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction; both builders hand over a list of their own, which the playlist then
     * owns.
     */
    private final List<AudioItem> items;
    /** Track indexes in shuffled play order; followed only while shuffleMode is SHUFFLE. */
    private List<Integer> order = new ArrayList<>();
    /**
     * -1 means there is no current track; setCurrentIndex, next and previous keep it either -1 or
     * a valid index.
     */
    private int currentIndex = -1;

    Playlist(String id, String path, String ownerClassName, List<AudioItem> items) {
        this.id = id;
        this.path = path;
        this.ownerClassName = ownerClassName;
        this.items = items;
        int slash = path == null ? -1 : path.indexOf('/');
        this.folder = slash == -1 ? "" : path.substring(0, slash);
        // Starts as the identity order 0..n-1, so a playlist that has never been shuffled plays
        // and compares in sequence.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True when one of the entries is a podcast feed, which is expanded into its tracks. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, -1 included, clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Testing for -1 stops -1 from matching when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when two tracks share a uri.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of track i, which is also its key in the download cache. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
     * last track ALL_TRACKS and a press of Next start again, and otherwise there is no current
     * track.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // ONE_TRACK holds only when a track ends. A Next press still moves on, and with no current
        // track playback starts on the list.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return;
        }
        // positionOf(-1) is -1 in either mode, so with no current track the position becomes 0 and
        // play starts at the head of the order.
        int position = positionOf(currentIndex) + 1;
        // Example: four tracks, SEQUENTIAL, current track 3. Position 4 runs off the end, so it
        // wraps to 0 for ALL_TRACKS or a manual press, and becomes -1, leaving no current track,
        // when the last track of an OFF playlist ends.
        if (position >= items.size()) {
            position = (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL)
                    ? 0 : -1;
        }
        currentIndex = position == -1 ? -1 : indexAt(position);
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track the position is -2, and it wraps to the last place just as a step
        // back from place 0 does. In SHUFFLE that last place is the last entry of order, not the
        // last track.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // Shuffles the whole index list in place. Moving the current index to the front afterwards
        // means next continues from order position 1.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes this remove that value rather than the element at that
            // position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // position must lie in 0..size-1; the callers wrap it before calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the order lists even for SEQUENTIAL playlists, whose order is 0..n-1 until
        // shuffled; two shuffled playlists match only if they were shuffled alike.
        return other == this || (other != null && order.equals(other.order));
    }

    /**
     * Builds a playlist: from the four resource arrays at once, or by expanding the entries, which
     * reads podcast feeds and so runs on a worker thread. The settings set on it are the playlist's.
     */
    public static class PlaylistExpander {
        public String path;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Written by cancel on the main thread and read by the worker between entries and feed
         * events, hence volatile.
         */
        private volatile boolean cancelled;
        /**
         * Set when a feed fails, after which build returns null.
         */
        private volatile boolean failed;
        /**
         * True while addTracks runs, so another thread can tell that expansion is still in
         * progress.
         */
        private volatile boolean addingTracks;
        private volatile boolean building;

        /**
         * Leaves id and path null, so a playlist built from it has a null id unless path is set
         * first.
         */
        public PlaylistExpander(Context context) {
        }

        /** Keeps the identity of the playlist being expanded. */
        public PlaylistExpander(String id, String path) {
            this.id = id;
            this.path = path;
        }

        /** Adds the tracks of the arrays as they are, with no expansion. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            // All four arrays are read at the files array's indexes, so each must be at least as
            // long as it.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        /** Adds entry i of the arrays; a podcast entry becomes the tracks of its feed. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            addingTracks = true;
            try {
                // A cancel takes effect between entries; a feed already being read stops at its
                // next parser event.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // Feed tracks take the entry's place in order, so a podcast entry between
                        // two files puts its episodes between them.
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One failing feed ends the whole pass; tracks already added stay in items, but
                // build refuses to return them.
                e.printStackTrace();
                failed = true;
            } finally {
                addingTracks = false;
            }
            return this;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Blocks on the network, so addTracks must run off the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                String title = "";
                String description = "";
                String enclosure = null;
                String tag = null;
                boolean inItem = false;
                // Checking cancelled at every parser event lets a long feed stop quickly.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // tag remembers the element just opened, so the text that follows is
                        // credited to it.
                        tag = parser.getName();
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Each item starts empty, so fields from the previous item never carry
                            // over into it.
                            title = description = "";
                            enclosure = null;
                        } else if (inItem && "enclosure".equals(tag)) {
                            // Only the url attribute is used; a second enclosure in the same item
                            // replaces the first.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT && inItem) {
                        if ("title".equals(tag)) {
                            // Appended rather than set, since the parser may deliver one element's
                            // text as several TEXT events.
                            title += parser.getText().trim();
                        } else if ("description".equals(tag)) {
                            description += parser.getText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        // Clearing tag keeps the whitespace between tags from being added to the
                        // field that just closed.
                        tag = null;
                        if ("item".equals(parser.getName())) {
                            inItem = false;
                            // An item with no enclosure, such as a text-only post, adds no track.
                            if (enclosure != null) {
                                items.add(new AudioItem(enclosure, title, description,
                                        AudioItem.TrackType.URL));
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            building = true;
            // Passes a copy of items, so anything the expander adds later leaves the built
            // playlist unchanged.
            Playlist playlist = new Playlist(id != null ? id : path, path, ownerClassName,
                    new ArrayList<>(items));
            playlist.expandMode = expandMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // shuffle keeps the current track at the front, but a new playlist has none, so its
            // whole order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            building = false;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isAddingTracks() {
            return addingTracks;
        }

        public boolean isBuilding() {
            return building;
        }
    }

    /**
     * Loads or saves one playlist file, JSON in the app's files directory. A load reads the file
     * and its time first; buildPlaylist then makes the playlist from it.
     */
    public static class PlaylistLoader {
        public enum CancelReason { STOPPED }

        /** Set from the main thread to stop a load or save. */
        public volatile CancelReason cancelReason;
        /** When the file was last written, in milliseconds since the epoch. */
        public long savedTimeMillis;

        /**
         * Null for a loader made only to load; writePlaylist needs it set.
         */
        private final Playlist playlist;
        private JSONObject json;
        /**
         * Set by malformed JSON in load or by a missing or unknown field in buildPlaylist.
         */
        private boolean failed;
        private volatile boolean loading;
        private volatile boolean saving;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                File file = context.getFileStreamPath(filename);
                // Taken before reading; File.lastModified gives 0 for a missing file, whose open
                // then throws.
                savedTimeMillis = file.lastModified();
                byte[] data;
                try (InputStream in = new FileInputStream(file)) {
                    // The buffer is sized from the file length up front, and the loop stops when
                    // it is full, when the stream ends or on a cancel.
                    data = new byte[(int) file.length()];
                    int read = 0;
                    while (read < data.length && !isCancelled()) {
                        int count = in.read(data, read, data.length - read);
                        // -1 means the stream ended before the buffer filled.
                        if (count < 0) {
                            break;
                        }
                        read += count;
                    }
                }
                // Parsing is skipped once the load is cancelled, so json stays null and
                // buildPlaylist returns null.
                if (!isCancelled()) {
                    json = new JSONObject(new String(data, "UTF-8"));
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        /** The loaded playlist, or null when the file held none. */
        public Playlist buildPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                List<AudioItem> items = new ArrayList<>();
                // An entry missing uri or type, or a type name that valueOf does not know, fails
                // the whole playlist.
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // optString gives an empty string for a missing title or description.
                    AudioItem item = new AudioItem(entry.getString("uri"),
                            entry.optString("title"), entry.optString("description"),
                            AudioItem.TrackType.valueOf(entry.getString("type")));
                    items.add(item);
                }
                // Only the id, path, owner and tracks come back. The modes keep their defaults,
                // there is no current track, and folder is derived again from path.
                return new Playlist(json.getString("id"), json.optString("path", null),
                        json.optString("ownerClassName", null), items);
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                return null;
            }
        }

        public void writePlaylist(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("path", playlist.path);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("folder", playlist.folder);
                JSONArray array = new JSONArray();
                // Reads the outer class's private items list, which the loader may do because it
                // is nested in Playlist.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                out.put("items", array);
                // A cancel while the JSON is being built skips the write, so the previous file
                // stays as it was.
                if (isCancelled()) {
                    return;
                }
                // FileOutputStream replaces any older file, and try-with-resources closes the
                // stream even when the write fails.
                try (OutputStream stream = new FileOutputStream(
                        context.getFileStreamPath(filename))) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                // JSON errors are raised as an IOException, so callers handle a single failure
                // type.
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
