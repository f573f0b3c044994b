/*
 * An IntentService that persists an AudioCacheMap held in AudioCacheService's registry, running
 * each save as a foreground service. The file name arrives as EXTRA_FILENAME, and the map is
 * looked up by that name and written with AudioCacheMap.save. The reply is a local broadcast whose
 * action ends in the result word and carries only the file name, unlike the loader, which copies
 * every extra of the request.
 */
package com.cymelin.alghayte;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the cache map registered under a file name to that file, then
 * broadcasts SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service goes to the foreground before the map lookup and the write.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a name with no registered map and a failed write send the same
        // reply. Only the failed write prints a stack trace.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.cymelin.alghayte.AudioCacheSaver.broadcast." + result);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Posted on AudioCacheService's channel, which exists since that service starts the savers. */
    static Notification savingNotification(Context context) {
        // The notification shows no timestamp and uses the platform's download icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }
}
