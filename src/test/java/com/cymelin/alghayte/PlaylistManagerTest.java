/*
 * Runs the same playlist-manager checks once for each name in MainActivity.SCREENS, finding each
 * screen's manager class by the name screen + "_PlaylistManager". Each test sends the manager
 * intents whose action is the per-screen prefix plus "action." and whose extras all share the
 * EXTRA prefix. It then reads the broadcasts that Host.record collects, in the order they arrive.
 * Managers have no fixed names for their current-playlist setter or their status getter, so
 * setCurrentPlaylist and storedStatus find them by signature through reflection.
 * Host.describeMedia runs before the class lookup, and Host.reset runs after every test.
 */
package com.cymelin.alghayte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/** Each of the ten playlist managers loads, expands and saves its playlist. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are not per screen: every manager uses this one prefix, while action and
     * broadcast names carry the screen in prefix.
     */
    private static final String EXTRA = "com.cymelin.alghayte.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        Object[][] screens = new Object[MainActivity.SCREENS.length][];
        for (int i = 0; i < screens.length; i++) {
            screens[i] = new Object[] {MainActivity.SCREENS[i]};
        }
        return Arrays.asList(screens);
    }

    private final String screen;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    private Class<? extends IntentService> manager;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // For Audio624350 the prefix is "com.cymelin.alghayte.Audio624350.PlaylistManager.", and
        // the expand action is that prefix followed by "action.EXPAND".
        this.prefix = "com.cymelin.alghayte." + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        Host.describeMedia();
        // asSubclass throws ClassCastException if the named class is not an IntentService, so a
        // bad screen fails in setUp.
        manager = Class.forName("com.cymelin.alghayte." + screen + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /**
     * Runs one intent through a fresh service instance: create, a single handleIntent, then
     * destroy. Host.idle is called last, so callers' assertions always come after it.
     */
    private void handle(String action, Intent extras) {
        Intent intent = new Intent(prefix + "action." + action, null, context, manager)
                .putExtras(extras);
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        Host.idle();
    }

    /** The manager's static setter of the playlist it expands, under whatever name it has. */
    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // getDeclaredMethods has no defined order, so the first static void method whose only
        // parameter is a Playlist is used. A manager with no such method fails with the
        // AssertionError below.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                method.setAccessible(true);
                method.invoke(null, playlist);
                return;
            }
        }
        throw new AssertionError("no playlist setter in " + manager);
    }

    @Test
    public void expandsAPodcastEntryAndSavesItThenLoadsItWhileFresh() throws Exception {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.path = "Audio624350/playlist_1072162_841869_624350";
        setCurrentPlaylist(seed.build());
        // The same list is read by index across both handle calls below, so EXPANDED, SAVED and
        // LOADED must arrive as entries 0, 1 and 2.
        List<Intent> broadcasts = Host.record(prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");

        // The four array resources describe the tracks, and FILENAME names a file in app-private
        // storage. SAVE_AFTER_EXPANDING makes the same request also write that file, which is why
        // SAVED follows EXPANDED.
        handle("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio624350_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio624350_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio624350_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio624350_track_types)
                .putExtra(EXTRA + "FILENAME", screen + "_test.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        // PLAYLIST_ID carries the seed's path, so both the expanded playlist and the later loaded
        // one keep the identity of the playlist set before expanding.
        assertEquals(seed.path, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertTrue(context.getFileStreamPath(screen + "_test.json").exists());

        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", screen + "_test.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(2).getAction());
        assertEquals(seed.path, broadcasts.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void doesNotLoadAMissingOrStaleFile() throws Exception {
        // One recorder collects all three failures, read as entries 0, 1 and 2 in the order the
        // loads are issued.
        List<Intent> notLoaded = Host.record(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", screen + "_missing.json"));
        assertEquals("NOT_FOUND", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));

        // A valid file is written directly through PlaylistLoader, so only its age can make this
        // load fail.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("id", "Audio1/p").build())
                .writePlaylist(context, screen + "_old.json");
        File saved = context.getFileStreamPath(screen + "_old.json");
        // 2 * 86400000 ms is two days, so the file looks two days old and is reported STALE. The
        // file in the test above is loaded seconds after writing and counts as fresh.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", screen + "_old.json"));
        assertEquals("STALE", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = context.openFileOutput(screen + "_bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", screen + "_bad.json"));
        assertEquals("ERROR_LOADING", notLoaded.get(2).getStringExtra(EXTRA + "STATUS"));
        // The status the screen reads matches the last broadcast failure, ERROR_LOADING.
        assertEquals("ERROR_LOADING", storedStatus());
    }

    /** An expand that arrives after a cancel reports the cancel once, and the status keeps it. */
    @Test
    public void expandAfterCancelReportsOneCancel() throws Exception {
        setCurrentPlaylist(new Playlist.PlaylistExpander("id", "Audio1/p").build());
        List<Intent> errors = Host.record(prefix + "broadcast.ERROR");
        // The service is created but not run through handleIntent, so the cancel and the expand
        // can be delivered by hand in a fixed order.
        IntentService service = Robolectric.buildIntentService(manager, null).create().get();
        // The cancel goes straight to onStartCommand before the expand reaches onHandleIntent.
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager), 0, 1);
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // onHandleIntent is protected, hence setAccessible. Calling it directly runs the expand on
        // this thread after the cancel has been seen.
        onHandleIntent.invoke(service, new Intent(prefix + "action.EXPAND"));
        Host.idle();

        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }

    /** The status the manager stored, as its screen reads it. */
    private String storedStatus() throws Exception {
        // If several static methods return PlaylistStatus, the last one found is used. It is
        // called with the context.
        Method getStatus = null;
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() == PlaylistStatus.class) {
                getStatus = method;
            }
        }
        getStatus.setAccessible(true);
        return ((PlaylistStatus) getStatus.invoke(null, context)).name();
    }
}
