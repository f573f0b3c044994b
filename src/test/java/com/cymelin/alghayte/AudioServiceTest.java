/*
 * Drives AudioService by calling onStartCommand directly, with a playlist expanded from the
 * resource arrays of one playlist screen. Host.describeMedia makes every source last 1000 ms, so
 * endTrack passes a track's end by moving the main looper's clock 1100 ms. The service's local
 * broadcasts are recorded and read back through last(), and each send idles the looper so posted
 * work and broadcasts land before the asserts.
 */
package com.cymelin.alghayte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action, broadcast and extra names are these prefixes plus a suffix such as PLAY or STATE.
     */
    private static final String ACTION = "com.cymelin.alghayte.audio.action.";
    private static final String BROADCAST = "com.cymelin.alghayte.broadcast.";
    private static final String EXTRA = "com.cymelin.alghayte.extra.";
    /**
     * Used both as the expander's path and as the playlist id that the load test expects back.
     */
    private static final String PATH = "Audio624350/playlist_1072162_841869_624350";

    private final Context context = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Runs before the service is bound and anything plays, so every media player the service
        // prepares already has its 1000 ms duration.
        Host.describeMedia();
        service = Host.bind(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = PATH;
        // The notification's content intent reopens this class, as the first test checks.
        expander.ownerClassName = "com.cymelin.alghayte.Audio624350";
        playlist = expander.fromResources(context, R.array.Audio624350_track_files,
                R.array.Audio624350_track_titles, R.array.Audio624350_track_descriptions,
                R.array.Audio624350_track_types).build();
        // The list fills as broadcasts arrive, so later reads see everything sent since setUp.
        broadcasts = Host.record(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "TRACK_CHANGED",
                BROADCAST + "ERROR");
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(ACTION + action, null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
        Host.idle();
    }

    private Intent last(String action) {
        // The last match wins. Null when none came, so an assert on its extras would throw.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                found = intent;
            }
        }
        return found;
    }

    private void endTrack() {
        // 1100 ms is past the 1000 ms duration, so the player's completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsPausesSeeksAndMovesBetweenTracks() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        // Track 0 is an asset. The NEXT step below expects track 1 to stream.
        assertFalse("an asset plays from the APK", service.isStreaming());
        assertEquals("Bundled tone", service.getNowPlayingText());
        assertEquals("Bundled tone",
                last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(1000, service.getDuration());
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals("com.cymelin.alghayte.Audio624350", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // The seek is called on the service directly, and the idle lets its position broadcast
        // arrive.
        service.seekTo(400);
        Host.idle();
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        // PLAY on the paused current track resumes at 400 and does not restart from 0.
        send("PLAY", 0);
        assertTrue("the same track resumes", service.isPlaying());
        assertEquals(400, service.getPosition());

        send("NEXT", -1);
        assertTrue(AudioItem.areSame(playlist.getItem(1), service.getCurrentItem()));
        assertTrue(service.isStreaming());
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // -1 is the position reported once nothing is loaded.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        // ONE_TRACK replays track 1 in place. ALL_TRACKS wraps from the last track to 0. OFF stops
        // after the last track.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", playlist.size() - 1);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", playlist.size() - 1);
        endTrack();
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void aTrackThatCannotBeOpenedReportsAnError() {
        // A single asset track whose file doesn't exist. Its title is what the error message is
        // expected to name.
        Playlist broken = new Playlist.PlaylistExpander(PATH, PATH).addTracks(
                new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""},
                new String[] {"asset"}).build();
        service.setPlaylist(broken);
        send("PLAY", 0);
        assertTrue(service.isStopped());
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Missing"));
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndPlaysOnceLoaded() throws Exception {
        // Writes the playlist to a file that the load intent below names.
        new Playlist.PlaylistLoader(playlist).writePlaylist(context, "Audio624350_playlist.json");
        Intent load = Audio624350_PlaylistManager.createLoadIntent(context,
                "Audio624350_playlist.json");
        // The playlist id and a PendingIntent for the load service go with the PLAY intent, so the
        // service has no playlist yet, as the null check shows.
        service.onStartCommand(new Intent(ACTION + "PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", PATH)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 7, load, 0)), 0, 1);
        assertNull(service.getPlaylist());

        // Delivers the queued load start and any starts it triggers. After that the service has
        // the playlist, at index 1, and is playing.
        Host.runStartedServices();
        assertEquals(PATH, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
