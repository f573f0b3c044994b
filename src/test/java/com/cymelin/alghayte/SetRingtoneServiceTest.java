/*
 * Runs SetRingtoneService directly with an AudioItem, a folder and a RingtoneManager type. It
 * checks what the service reports over LocalBroadcastManager and what that type's system default
 * points to afterwards. setUp registers one receiver for RINGTONE_SET and ERROR that stores each
 * action in arrival order. Each request runs through Host.runStartedServices before the next is
 * sent. Assets are read from the Audio624350 folder, and URL items from the local media host that
 * Host.describeMedia prepares.
 */
package com.cymelin.alghayte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String SERVICE = "com.cymelin.alghayte.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Only these two actions are recorded, so the list holds one outcome per request.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    private void set(String uri, AudioItem.TrackType type, int ringtoneType) throws Exception {
        // All extras are named with the service's prefix. The folder is fixed to Audio624350, so
        // asset uris resolve under that folder's assets.
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", type))
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio624350")
                .putExtra(SERVICE + "RINGTONE_TYPE", ringtoneType));
        Host.runStartedServices();
    }

    @Test
    public void setsEachDefaultSoundFromAnAssetOrARemoteFile() throws Exception {
        Host.describeMedia();
        byte[] tone;
        // The expected bytes come from the same sources the service reads: the asset under
        // Audio624350 and the file under stubs/media behind the local URL.
        try (InputStream in = context.getAssets().open("Audio624350/tone.wav")) {
            tone = in.readAllBytes();
        }
        byte[] remote = Files.readAllBytes(Paths.get("stubs", "media", "track1.wav"));
        set("tone.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_RINGTONE);
        set("http://localhost:8642/media/track1.wav", AudioItem.TrackType.URL,
                RingtoneManager.TYPE_NOTIFICATION);
        set("tone.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);

        assertEquals(Arrays.asList(SERVICE + "RINGTONE_SET", SERVICE + "RINGTONE_SET",
                SERVICE + "RINGTONE_SET"), broadcasts);
        // Column j holds flag j, so for default type i only column i may be 1. For example, the
        // ringtone row is not also marked as a notification or an alarm.
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor row = context.getContentResolver().query(uri, flags, null, null, null);
                    InputStream in = context.getContentResolver().openInputStream(uri)) {
                row.moveToFirst();
                for (int j = 0; j < flags.length; j++) {
                    assertEquals(i == j ? 1 : 0, row.getInt(j));
                }
                // Index 1 is the notification sound, set from the remote file. The ringtone and
                // the alarm came from the asset.
                assertArrayEquals(i == 1 ? remote : tone, in.readAllBytes());
            }
        }
    }

    @Test
    public void aMissingFileBroadcastsError() throws Exception {
        set("missing.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);

        assertEquals(Arrays.asList(SERVICE + "ERROR"), broadcasts);
        // A failed request leaves the alarm default unset, and ERROR is its only broadcast.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
