/*
 * An IntentService that loads a saved AudioCacheMap on its worker thread and reports the outcome
 * by local broadcast. The file name comes from the request's EXTRA_FILENAME. The reply's action
 * ends in the result word and carries all of the request's extras, so a receiver can match the
 * reply to its request.
 */
package com.cymelin.alghayte;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that reads a cache map file and registers the map under the file's name with
 * AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cymelin.alghayte.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}
