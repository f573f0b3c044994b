/*
 * Runs on IntentService's worker thread, one request at a time. It reads the AudioItem, its asset
 * folder and the sound type from the intent, registers the track as a MediaStore audio entry of
 * that type, makes the returned content uri the system default for the type and reports the
 * outcome as a local broadcast. Below API 29 the bytes are first copied to a public external
 * folder and the entry points at that file. From API 29 the entry is created first and the bytes
 * are streamed into it through the content resolver.
 */
package com.cymelin.alghayte;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: adds the bundled asset or
 * the remote file to the MediaStore as that kind of sound, in the matching folder of external
 * storage, and makes it the default, then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixing every extra and action with the class name keeps them apart from other intents'
     * keys.
     */
    private static final String PREFIX = "com.cymelin.alghayte.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** One of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to a ringtone when the caller gave no type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR, so a null uri or any IOException reports failure with no further
        // branch.
        String action = BROADCAST_ERROR;
        try {
            Uri uri = addToMediaStore(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent on every path, so a waiting screen always receives one of the two actions.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private static String directory(int type) {
        // Any type other than alarm or notification, an unknown one included, gets the ringtones
        // folder.
        return type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up as folder/uri; a null or empty folder means the uri is the
            // asset's full path.
            return getAssets().open(folder != null && !"".equals(folder)
                    ? folder + "/" + item.uri : item.uri);
        }
        // Any other track is read straight from its URL.
        return new URL(item.uri).openStream();
    }

    /** Copies the track's bytes, and closes both streams. */
    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Output is closed first, which flushes it, and input is still closed if that
                // close throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Before API 29: copies the track into the public folder for sounds of that type. */
    private File copy(AudioItem item, String folder, int type, String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory(type));
        // mkdirs can fail, for example when external storage is not mounted; that becomes an
        // IOException and so an ERROR broadcast.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot make " + dir);
        }
        // A file of the same name already in that folder is overwritten.
        File file = new File(dir, name);
        write(open(item, folder), new FileOutputStream(file));
        return file;
    }

    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The last path segment names the file: a uri ending in sounds/bell.mp3 gives bell.mp3,
        // whose extension mp3 maps to audio/mpeg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        // Exactly one of the three flags is true, matching the type, and IS_MUSIC false keeps the
        // sound out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File file = copy(item, folder, type, name);
            // Below API 29, DATA points the entry at the copied file, and the content uri is
            // chosen from that file's path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(
                    file.getAbsolutePath()), values);
        }
        // From API 29 an app may not write DATA: the entry is named by folder and file name, and
        // its bytes go through the resolver. The track is opened first, so a missing one adds none.
        InputStream in = open(item, folder);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Insert can return null; the opened track is then closed, and the null uri makes
        // onHandleIntent report ERROR.
        if (uri == null) {
            in.close();
        } else {
            // write closes both the track and the entry's output stream.
            write(in, getContentResolver().openOutputStream(uri));
        }
        return uri;
    }
}
