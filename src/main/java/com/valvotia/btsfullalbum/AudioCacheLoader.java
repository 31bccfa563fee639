/*
 * Runs on the IntentService worker thread, one request at a time. It reads the named private file,
 * parses it with AudioCacheMap.readFrom, and registers the new map with
 * AudioCacheService.putCache. Whatever the outcome, it then sends one local broadcast naming the
 * result and carrying the request's extras.
 */
package com.valvotia.btsfullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads a cache file into a new AudioCacheMap, publishes it with AudioCacheService.putCache()
 * under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.example.btsfullalbum.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        // A missing file is reported as FILE_NOT_FOUND without trying to open it.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(openFileInput(filename)))) {
                // putCache runs only after the whole file has parsed, so a failed read leaves
                // AudioCacheService untouched. RuntimeException also covers an unknown state name
                // rejected by valueOf in readFrom.
                AudioCacheService.putCache(filename, AudioCacheMap.readFrom(in));
                result = "LOADED";
            } catch (IOException | RuntimeException ex) {
                result = "ERROR";
            }
        }
        // For a successful load the action is
        // com.example.btsfullalbum.AudioCacheLoader.broadcast.LOADED. The copied request extras
        // let receivers tell which file the answer is for.
        Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
