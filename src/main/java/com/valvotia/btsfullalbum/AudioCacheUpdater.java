/*
 * Marks one track as downloaded in a named cache file on the IntentService worker thread. The map
 * comes from AudioCacheService if held there, else from the file, else is new. The path, flag and
 * state are set, the whole map is written back through AudioCacheSaver.save, and SAVED or ERROR is
 * broadcast with the request's extras.
 */
package com.valvotia.btsfullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Marks a download as done in a cache file other than the service's current one (SET_DOWNLOADED:
 * AUDIO_CACHE_FILENAME, KEY, PATH) and saves that file; broadcasts SAVED or ERROR with the
 * request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.example.btsfullalbum.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same notification id and content as AudioCacheSaver, so both services show one
        // shared notification.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // The file name arrives as AUDIO_CACHE_FILENAME here, unlike the FILENAME extra the loader
        // and saver read.
        String filename = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            // The map in memory is the newest; otherwise the file's, or a new one.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A map held by AudioCacheService is changed in place, so the update shows in memory
            // as well as in the file.
            if (map == null && getFileStreamPath(filename).exists()) {
                try (DataInputStream in = new DataInputStream(
                        new BufferedInputStream(openFileInput(filename)))) {
                    map = AudioCacheMap.readFrom(in);
                }
            }
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            // Path and flag are set before the status, so a status listener on a service-held map
            // already sees both when it is told of DOWNLOADED.
            map.setPath(key, request.getStringExtra(PREFIX + "extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is rewritten, not just the changed entry.
            AudioCacheSaver.save(this, filename, map);
            result = "SAVED";
        } catch (IOException | RuntimeException ex) {
            // Reported as ERROR.
        }
        Intent intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
