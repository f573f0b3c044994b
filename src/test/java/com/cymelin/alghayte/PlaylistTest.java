/*
 * Exercises Playlist and AudioItem without the manager services. PlaylistExpander builds a
 * playlist and replaces podcast entries with their episodes. PlaylistLoader saves and reloads it.
 * The tests also move the current index under each repeat and shuffle mode. The playlist helper
 * builds asset tracks whose uri, title and description follow the index, so assertions can name
 * expected values such as "t2.wav". Tests that reach the local media host call Host.describeMedia
 * first.
 */
package com.cymelin.alghayte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * For tracks = 3 the files are t0.wav to t2.wav, and titles and descriptions are "Track 0" to
     * "Track 2". path is passed as both constructor arguments.
     */
    private static Playlist playlist(String path, int tracks) {
        String[] files = new String[tracks];
        String[] texts = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".wav";
            texts[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(path, path).addTracks(files, texts, texts, types).build();
    }

    @Test
    public void podcastFeedExpandsIntoItsTracksBesideTheOtherEntries() throws Exception {
        Host.describeMedia();
        // Two input entries give three items: the asset stays at 0, and the feed entry is replaced
        // by its two episodes at 1 and 2. Their titles, descriptions and uris come from the feed.
        Playlist playlist = new Playlist.PlaylistExpander("id", "Audio1/list")
                .addTracks(new String[] {"a.wav", "http://localhost:8642/media/feed.xml"},
                        new String[] {"A", "P"}, new String[] {"", ""},
                        new String[] {"asset", "podcast"})
                .build();
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Episode one", playlist.getItem(1).title);
        assertEquals("The first episode of the stub podcast.", playlist.getItem(1).description);
        assertEquals("http://localhost:8642/media/episode2.wav", playlist.getItem(2).uri);
        assertTrue(playlist.getItem(2).isDownloadable());
        // The folder is the part of the path before the slash: "Audio1" from "Audio1/list".
        assertEquals("Audio1", playlist.folder);
    }

    @Test
    public void anUnreachableFeedBuildsNoPlaylist() {
        // Nothing is expected to answer on port 1 of the loopback address. A feed that can't be
        // read makes build return null, not a playlist without that entry.
        assertNull(new Playlist.PlaylistExpander("id", "p")
                .addTracks(new String[] {"http://127.0.0.1:1/feed.xml"}, new String[] {"P"},
                        new String[] {""}, new String[] {"podcast"})
                .build());
    }

    @Test
    public void saveThenLoadRoundTripsThePlaylist() throws Exception {
        Playlist saved = playlist("Audio9/playlist_9", 3);
        // A loader given a playlist writes it. A loader built empty reads a file, and
        // buildPlaylist then turns what it read into a Playlist, so load must come first.
        new Playlist.PlaylistLoader(saved).writePlaylist(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        Playlist loaded = loader.buildPlaylist(context);

        assertFalse(loader.hasFailed());
        // savedTimeMillis is the time stored with the file, so it must lie less than 60000 ms, one
        // minute, before now.
        assertTrue(System.currentTimeMillis() - loader.savedTimeMillis < 60000);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals("Audio9", loaded.folder);
        assertEquals(3, loaded.size());
        assertEquals("t2.wav", loaded.getItem(2).uri);
        assertEquals("Track 1", loaded.getItem(1).title);
        assertTrue(loaded.getItem(0).isAsset());
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        new Playlist.PlaylistLoader().load(context, "missing.json");
    }

    @Test
    public void aFileThatIsNotAPlaylistFails() throws Exception {
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A malformed file does not throw, unlike a missing one: load marks the loader failed, and
        // buildPlaylist then returns null.
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.buildPlaylist(context));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("p", 3);
        // With repeat off, a track ending at the last of three tracks sets the index to -1,
        // meaning nothing is current.
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals("repeat off stops after the last track", -1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // A manual next from index 2 wraps to 0 even with repeat off, and previous from 0 wraps
        // back to 2.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 when a track ends, but a manual next still moves on, here
        // wrapping to 0.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps an ended last track to 0 instead of stopping.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingFromTheCurrent() {
        Playlist playlist = playlist("p", 6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        // shuffle runs after index 4 is set, so the current track starts the shuffled order. The
        // five nexts then reach each of the other five tracks once.
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(playlist.getCurrentIndex());
        for (int i = 0; i < 5; i++) {
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(6, seen.size());
        // After all six tracks are visited, one more next gives -1, because repeat is still off.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void identityComparesIdsAndNeverNull() {
        Playlist first = playlist("Audio1/p", 2);
        // isSamePlaylist compares ids only: a one-track playlist with the same path matches, a
        // different path does not, and null gives false.
        assertTrue(first.isSamePlaylist(playlist("Audio1/p", 1)));
        assertFalse(first.isSamePlaylist(playlist("Audio2/p", 2)));
        assertFalse(first.isSamePlaylist(null));

        // Items match by uri, since item 0 of any helper playlist is t0.wav. Two empty items never
        // match, so placeholders are never paired.
        assertTrue(AudioItem.areSame(first.getItem(0), playlist("x", 1).getItem(0)));
        assertFalse(AudioItem.areSame(first.getItem(0), first.getItem(1)));
        assertFalse(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(first.getItem(0), null));
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
    }
}
