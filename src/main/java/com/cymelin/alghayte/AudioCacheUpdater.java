/*
 * Updates one entry of a named cache map file and saves it on the IntentService worker thread,
 * then reports the outcome by local broadcast. It prefers the map AudioCacheService already holds
 * in memory for that file name; otherwise it reads the file, or starts a fresh map when the file
 * does not exist yet.
 */
package com.cymelin.alghayte;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a finished download in a cache map file other than the current
 * one: the entry KEY is kept, DOWNLOADED, at PATH. It broadcasts SAVED or ERROR with the request's
 * extras, autoplay among them.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground is entered before any work, so the process is kept alive while the map is
        // read and written.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        String filename = intent.getStringExtra("com.cymelin.alghayte.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cymelin.alghayte.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // When AudioCacheService returns no map for this file name, the map comes from disk
            // instead.
            if (map == null)
                map = loadOrCreate(filename);
            map.setPath(key, intent.getStringExtra("com.cymelin.alghayte.extra.PATH"));
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // An IOException from reading or saving turns the result into ERROR; the broadcast
            // goes out either way.
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cymelin.alghayte.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }

    private AudioCacheMap loadOrCreate(String filename) throws IOException {
        try {
            return AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
            // Only a missing file starts an empty map, sized by the service's maximum cache size;
            // any other read failure reaches onHandleIntent as ERROR.
            return new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        }
    }
}
