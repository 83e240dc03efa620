/*
 * Loads a saved cache map off the main thread and reports the outcome. onHandleIntent reads the
 * named app file with the default cache size and registers the resulting map with
 * AudioCacheService under that same name. It then sends one local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.midero.mohmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app file named FILENAME into a new cache map, registers it with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getDefaultCacheSize());
            // Registration happens only after a complete read, so a failed load never registers a
            // partial map.
            AudioCacheService.registerCache(fileName, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // Reached when the app file does not exist; it is caught ahead of the general
            // IOException so it gets its own answer.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILENAME", fileName);
        broadcast.putExtra("com.example.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
