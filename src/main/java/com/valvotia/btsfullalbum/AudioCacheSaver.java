/*
 * Writes a cache map to the app's private storage on the IntentService worker thread.
 * savingNotification and save are static so AudioCacheUpdater reuses them. Each start first goes
 * foreground in onStartCommand, then the queued intent is handled: the map AudioCacheService holds
 * under the requested name is saved, and a local broadcast reports the outcome with the request's
 * extras.
 */
package com.valvotia.btsfullalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves the AudioCacheMap that AudioCacheService.getCache() holds under a file name to that file
 * and broadcasts SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.example.btsfullalbum.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a foreground save, on AudioCacheService's "audio_cache" channel. */
    static Notification savingNotification(Context context) {
        // setOnlyAlertOnce keeps repeated startForeground calls with this same notification from
        // alerting again for every queued save.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map to the app's private file of that name. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name. Closing the stream through
        // try-with-resources flushes the buffered bytes.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.writeTo(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService() must be answered by startForeground().
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A name AudioCacheService holds no map for is reported as ERROR without touching the
        // file.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException ex) {
                // Reported as ERROR.
            }
        }
        // A successful save gives com.example.btsfullalbum.AudioCacheSaver.broadcast.SAVED.
        Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
