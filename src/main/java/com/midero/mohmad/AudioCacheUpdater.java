/*
 * Records a download that finished for a named cache other than the current one. It runs in the
 * foreground while working and ignores any action but SET_DOWNLOADED. It takes the map registered
 * under AUDIO_CACHE_FILENAME, or reads that app file when none is registered. It marks KEY merged
 * and DOWNLOADED at PATH and writes the map back to the same file. Both answers carry KEY, and
 * SAVED also carries PATH, AUTOPLAY and AUTOPLAY_INTENT from the request.
 */
package com.midero.mohmad;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that records a download that finished for a cache that is not the current one:
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache named AUDIO_CACHE_FILENAME and writes
 * that cache's file, then answers SAVED or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        // Other actions return after startForeground and send no broadcast.
        if (!"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String path = intent.getStringExtra("com.example.app.extra.PATH");
        File file = getFileStreamPath(fileName);
        Intent broadcast;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // A missing file throws FileNotFoundException and ends in ERROR; no empty map is
            // created for it.
            if (cache == null) cache = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
            // Path and merged are set before the status, so a StatusListener on that map sees the
            // finished item.
            cache.setPath(key, path);
            cache.setMerged(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);
            broadcast = new Intent("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.example.app.extra.PATH", path);
            broadcast.putExtra("com.example.app.extra.AUTOPLAY", intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));
            broadcast.putExtra("com.example.app.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent("com.example.app.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
