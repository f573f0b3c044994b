/*
 * Drives each of the ten playlist screens end to end. setUp boots Host, takes the AudioService and
 * AudioCacheService, opens MainActivity, taps the screen's row and starts the activity that tap
 * queued. Tests then press rows, buttons, menu items and context-menu items, and after each press
 * run the started services, so the player and cache state checked next reflect the press. Every
 * screen's playlist begins with the same three rows: a bundled tone, the remote track at REMOTE
 * and a live stream. Waits on background work go through Host.await with a condition, and
 * Host.reset runs after each test.
 */
package com.cymelin.alghayte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Every job of a playlist screen, opened from the launcher as a person would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ScreenJobsTest {
    /**
     * Row 1 of every screen plays this address, which tests compare with the player's and the
     * cache's items.
     */
    private static final String REMOTE = "http://localhost:8642/media/track1.wav";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The same ten names as MainActivity.SCREENS, written out. setUp finds each one's launcher
        // row by its index in that array.
        return Arrays.asList(new Object[][] {
            {"Audio624350"},
            {"Audio624352"},
            {"Audio624353"},
            {"Audio624355"},
            {"Audio624356"},
            {"Audio624357"},
            {"Audio624358"},
            {"Audio624359"},
            {"Audio624360"},
            {"Audio624362"},
        });
    }

    private final String screen;
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity launcher;
    private Activity activity;
    private AudioService player;
    private AudioCacheService cache;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Host.boot runs first, because the service lookups on the next lines go through Host.
        Host.boot();
        player = Host.service(AudioService.class);
        cache = Host.service(AudioCacheService.class);
        launcher = Robolectric.setupActivity(MainActivity.class);
        ListView screens = (ListView) launcher.findViewById(android.R.id.list);
        shadowOf(screens).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
        // The tap only queues the start: Host.startNextActivity creates the queued screen, and
        // runStartedServices then runs what the screen started on opening.
        activity = Host.startNextActivity(launcher);
        Host.runStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The row's view, once the list has been laid out on the next frame. */
    private View row(int index) {
        // Idling the main looper for 20 ms lets the next frame's layout pass run. Before that,
        // findViewByPosition returns null for a row that isn't laid out yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list().getLayoutManager().findViewByPosition(index);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each tap is followed by runStartedServices, so services the tap started have handled their
     * intents before the next assertion.
     */
    private void click(View view) throws Exception {
        view.performClick();
        Host.runStartedServices();
    }

    /** Picks an entry of a row's context menu, as a long press and a tap would. */
    private void pick(int index, int group) {
        // The row's own createContextMenu fills a fresh builder, and the first item whose group
        // matches goes to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the menu of row " + index);
    }

    private void contextItem(int index, int group) throws Exception {
        // pick alone leaves started services pending, which
        // trackInfoOfABundledTrackOutlivesARotation relies on. contextItem also runs them.
        pick(index, group);
        Host.runStartedServices();
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string while no dialog or field exists, so Host.await conditions can
        // call equals and startsWith on the result safely.
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void listsItsTracksAndUpReturnsToTheLauncher() throws Exception {
        assertEquals("Bundled tone", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        assertEquals("Live stream", ((TextView) row(2).findViewById(R.id.row_title)).getText());

        // android.R.id.home is the Up button, and the assertion reads the intent it queued.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        click(row(0));
        assertTrue(player.isPlaying());
        assertEquals("Bundled tone", text(R.id.track_title));
        // Total time is shown as minutes and seconds. A later test sets 1000 ms for this row and
        // 2000 ms for REMOTE, which show as "0:01" and "0:02".
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseNextAndSeekReachThePlayer() throws Exception {
        click(row(0));
        click(activity.findViewById(R.id.pause));
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Next moves from row 0 to row 1, the remote track, and the title follows it.
        click(activity.findViewById(R.id.next));
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertEquals("Remote track", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag to 500 ms. Host.idle lets the
        // seek reach the player, whose position must then be at least 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.idle();
        assertTrue(player.getPosition() >= 500);
    }

    @Test
    public void tappingAnotherRowWhilePausedPlaysThatRow() throws Exception {
        // The provider gives each data source its duration: 2000 ms for REMOTE and 1000 ms for
        // anything else. The total time therefore shows which track is loaded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(REMOTE)) ? 2000 : 1000, 0));
        click(row(0));
        click(activity.findViewById(R.id.pause));
        click(row(1));
        assertTrue(player.isPlaying());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void repeatAndShuffleAreSetAndRemembered() throws Exception {
        click(row(0));
        // One tap of the repeat indicator gives ONE_TRACK.
        click(activity.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        // Both modes are stored in the shared preferences named after AudioActivity, with shuffle
        // under the key PLAYLIST_MODE.
        SharedPreferences prefs = app.getSharedPreferences("com.cymelin.alghayte.AudioActivity",
                Context.MODE_PRIVATE);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void downloadFromTheContextMenuKeepsTheFile() throws Exception {
        // Per the assertions, group 12 in row 1's menu downloads the remote track. The download
        // finishes in the background, so the test waits for DOWNLOADED before checking the saved
        // file.
        contextItem(1, 12);
        Host.await(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(cache.isSaved(REMOTE));
        assertTrue(new File(cache.getFilePath(REMOTE)).length() > 0);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsKept() throws Exception {
        // Per the assertions, group 11 downloads and plays. The wait is on isPlaying, and the file
        // must be in the cache once playback has begun.
        contextItem(1, 11);
        Host.await(() -> player.isPlaying());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertTrue(cache.isSaved(REMOTE));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsStatus() throws Exception {
        // The metadata is registered for REMOTE opened with an empty header map, and only a lookup
        // of that same data source sees the artist.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        contextItem(1, 6);
        Host.await(() -> dialogText(R.id.artist_text).equals("Stub Artist"));
        // Robolectric prepares a dialog only when it creates it, where a device does on each show.
        activity.removeDialog(2);

        // For the live stream in row 2, the same menu item fills the stream status and title
        // fields instead of the file tags.
        contextItem(2, 6);
        Host.await(() -> dialogText(R.id.shoutcast_text).startsWith("On the air"));
        assertTrue(dialogText(R.id.title_text).contains("Stub Radio - Tone, in A"));
    }

    @Test
    public void trackInfoWithNothingToLookUpClosesItsProgressDialog() throws Exception {
        // Dialog 3 is shown with no track chosen, so after one idle it must already be dismissed.
        activity.showDialog(3);
        Host.idle();
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void trackInfoOfABundledTrackOutlivesARotation() throws Exception {
        // pick is used rather than contextItem, so the lookup started for row 0 has not run when
        // the state is saved.
        pick(0, 6);
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        // The screen is rebuilt from the saved bundle and its original intent, as after a
        // rotation.
        activity = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
        // as a device restores the progress dialog that was showing
        activity.showDialog(3);
        // The wait ends only when the rebuilt screen dismisses the restored dialog 3.
        Host.await(() -> shadowOf(activity).getDialogById(3) == null);
    }

    @Test
    public void aPausedTrackStopsBlinkingWhenTheScreenIsDestroyed() throws Exception {
        click(row(0));
        click(activity.findViewById(R.id.pause));
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: its visibility 500 ms later differs from now.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        // After onStop and onDestroy, the visibility is sampled again and must stay the same for
        // 500 ms, so no blinking goes on after the screen is destroyed.
        shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void setAsNotificationAndAlarmSoundMakesTheTrackTheDefault() throws Exception {
        // The permission is granted first, so a missing permission cannot decide the outcome here
        // or in aLiveStreamIsNotSetAsASound.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Per the assertions, group 2 sets row 0's asset as the notification sound, and group 3
        // sets row 1's remote file as the alarm sound. Each default is then compared byte for byte
        // with its source.
        contextItem(0, 2);
        contextItem(1, 3);
        try (InputStream tone = app.getAssets().open(screen + "/tone.wav")) {
            assertArrayEquals(tone.readAllBytes(), sound(RingtoneManager.TYPE_NOTIFICATION));
        }
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "media", "track1.wav")),
                sound(RingtoneManager.TYPE_ALARM));
    }

    /** The bytes of the default sound of that type. */
    private byte[] sound(int type) throws Exception {
        // Resolves the type's current default URI and reads the whole stored sound through the
        // content resolver.
        try (InputStream in = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 on the live stream in row 2 shows this toast and starts no service.
        contextItem(2, 3);
        assertEquals("A live stream can't be set as the alarm sound",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        // Row 0 is played first, and the shared text is built from its title.
        click(row(0));
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bundled tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anExpandablePlaylistExpandsAndRefreshExpandsItAgain() throws Exception {
        String prefix = "com.cymelin.alghayte." + screen + ".PlaylistManager.";
        // Resource ids are looked up from the screen's name, because each screen has its own track
        // arrays.
        int types = app.getResources().getIdentifier(screen + "_track_types", "array",
                app.getPackageName());
        int files = app.getResources().getIdentifier(screen + "_track_files", "array",
                app.getPackageName());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // A screen whose playlist can't expand has no refresh item, and the test ends after
        // checking that.
        if (!Playlist.isExpandable(app, types, files)) {
            assertNull(refresh);
            return;
        }
        // After the first expansion, row 4 holds an episode from the feed.
        assertEquals("Episode two", ((TextView) row(4).findViewById(R.id.row_title)).getText());
        List<Intent> expanded = Host.record(prefix + "broadcast.PLAYLIST_EXPANDED");
        activity.onOptionsItemSelected(refresh);
        Host.runStartedServices();
        // Refresh sends exactly one expand, and the list keeps five rows rather than adding the
        // episodes again.
        assertEquals(1, expanded.size());
        assertEquals(5, list().getAdapter().getItemCount());
    }
}
