/*
 * Keeps one in-memory audio cache map for the current cache file and coordinates saving, loading,
 * merging and downloading through separate worker services (saver, loader, updater, downloader),
 * whose results come back as local broadcasts. The static cacheMaps table holds maps by filename,
 * so a map can be handed to the saver by key or adopted again later by switchCache. Four
 * receivers, registered in onCreate, update cacheMap, the in-flight markers savingFile and
 * loadingFile, the pending-download set and activeCount, and then re-broadcast
 * AudioCache.broadcast.* actions for the UI. Changes are tracked by comparing lastChangeTime with
 * lastSaveTime, and when the last active download ends the service saves if dirty and leaves the
 * foreground. onCreate must run before any broadcast helper, because each of them uses
 * broadcastManager.
 */
package com.valvotia.btsfullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service with API for saving and loading audio caches and downloading files to cache.
 * AudioCacheMap is stored statically in cacheMaps, and synchronized here using local broadcasts.
 */
public class AudioCacheService extends Service
        implements AudioCacheApi {

    // Each service can potentially handle multiple audio cache files.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Key of the cache file whose map is held in cacheMap; it stays "" until switchCache first
     * runs. download() tags each job with it, and FileDownloaderReceiver compares it with that tag
     * to decide whether a result belongs to the current file.
     */
    private String currentFile = "";
    /**
     * Dirty tracking: statusListener and the loader receiver set this on change, and the saver
     * receiver sets lastSaveTime on SAVED. Both start at 0, so a new instance is not dirty until
     * the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    // Static wrapper to put to cacheMaps
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        // Null or empty keys are ignored, so cacheMaps never holds an empty key and callers get no
        // error for them.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Created lazily. ConcurrentHashMap rejects null values, which is why a null map is turned
        // into a removal below instead of a put.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        }
        else {
            // Passing null for cacheMap unregisters the filename.
            cacheMaps.remove(filename);
        }
    }

    // Static wrapper to get from cacheMaps
    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty key, before the first putCache, or when nothing is stored
        // under the key; switchCache treats null as "load from disk".
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Set in onCreate. The builder is created once and reused, so each progress update changes the
     * same notification rather than building a new one.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads started by download() that have not yet reported DOWNLOADED, CANCELLED
     * or ERROR. Each receiver clamps it at 0, and reaching 0 triggers saveIfChanged and
     * stopForeground.
     */
    private int activeCount;

    /**
     * Starts a save only when the map changed since the last SAVED; startSaver also skips the call
     * if the same file is already being saved.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFile, cacheMap);
        }
    }

    // Mark this filename tried to load but was not found to avoid loading it next time.
    private static void markNotFound(Context context, String filename) {
        // Null or empty names are ignored, so no "notfound_" key is written without a name.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // mergeCache reads this same key and returns early when it is true. apply() writes
                // in the background, so a read right after may still see the old value.
                prefsEdit.putBoolean("notfound_" + filename, true);
                prefsEdit.apply();
            }
        }
    }

    /**
     * Saves cacheMap under filename by starting AudioCacheSaver. At most one save per key runs at
     * a time; savingFile is cleared by AudioCacheSaverReceiver when the saver reports SAVED,
     * CANCELLED or ERROR for that key.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        // A save of this key is already in flight, so this request is dropped rather than queued.
        // If the saver never reports back, later saves of this key keep being dropped until
        // onCreate or onDestroy resets savingFile.
        if (filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, because only the filename is passed to
        // the saver in the intent.
        putCache(filename, cacheMap);
        intent.putExtra("com.example.btsfullalbum.extra.FILENAME", filename);
        // Set before the start call, so a second request in the meantime hits the guard above.
        savingFile = filename;
        // startForegroundService requires the started service to call startForeground soon after
        // on Android 8 and later.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map for filename current. With no stored map, the current map is either kept
     * (merge) or replaced with a fresh one, registered under filename, and a disk load is
     * requested. With a stored map, listeners are attached to it; under merge, and only if it
     * differs from cacheMap, the current items are merged into it before it is adopted. Example:
     * merge=false, nothing stored for "b": a fresh empty map becomes current under "b", and
     * loadFile("b") runs.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMapSwitch = getCache(filename);
        if (cacheMapSwitch == null) {
            // With merge, the items gathered so far stay in the map the new file starts from.
            if (!merge || cacheMap == null) {
                // The fresh map gets both listeners, so its deletions and status changes are
                // reported by this service.
                cacheMap = new AudioCacheMap(deleteListener);
                cacheMap.statusListener = statusListener;
            }
            // The map is registered before the load starts, so the key has an entry while loading
            // is in progress.
            putCache(filename, cacheMap);
            loadFile(filename);
        }
        else {
            // Listeners are attached again because a stored map may have had them cleared by
            // onDestroy, or may never have had them set by this instance.
            cacheMapSwitch.deleteListener = deleteListener;
            cacheMapSwitch.statusListener = statusListener;
            if (merge && cacheMap != null && cacheMapSwitch != cacheMap) {
                cacheMapSwitch.merge(cacheMap);
                cacheMap = cacheMapSwitch;
            }
            else {
                cacheMap = cacheMapSwitch;
            }
        }
        // The loader receiver accepts a plain LOADED only when its key equals currentFile, so this
        // must be in place before that reply arrives.
        currentFile = filename;
    }

    // True when the cache changed after the last save.
    private boolean isDirty() {
        // Example: a change at 1000 ms and a save at 900 ms make this true; a SAVED received at
        // 1200 ms makes it false again.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android 8 and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Uris whose download was started here or reported DOWNLOADING. Set back to null when it
     * becomes empty, and isPending treats null as an empty set.
     */
    private Set<String> pendingDownloads;

    /**
     * Unlike saveIfChanged, this saves regardless of the dirty state.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The set ignores duplicates, so a uri added by both download() and the DOWNLOADING broadcast
     * appears only once.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles only replies whose FILENAME equals savingFile; replies for other keys leave all
     * state unchanged. Every matching outcome clears savingFile and then starts a deferred load of
     * nextFile, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // Respond to broadcasted info from the saver service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.btsfullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.btsfullalbum.extra.FILENAME");
                // lastSaveTime takes the time this broadcast arrives, not the time the saver wrote
                // the file.
                if (cacheKey != null && cacheKey.equals(savingFile)) {
                    // Assume cache is actually saved because intent came from saver service.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(cacheKey);
                    savingFile = "";
                    // A load waiting in nextFile starts only once the save has finished. loadFile
                    // already clears nextFile when it matches, so the reset after it covers the
                    // case where loadFile returns early.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.example.btsfullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.btsfullalbum.extra.FILENAME");
                if (cacheKey != null && cacheKey.equals(savingFile)) {
                    broadcastCancelled(cacheKey);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.example.btsfullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.btsfullalbum.extra.FILENAME");
                if (cacheKey != null && cacheKey.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. With MERGE_AND_DELETE (started by mergeCache) the loaded map of
     * another file absorbs the current items, becomes current under currentFile, and the other
     * file is deleted from disk and memory. Without it (started by loadFile) the loaded map for
     * currentFile is adopted through switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // Respond to broadcasted info from the loader service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.btsfullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.btsfullalbum.extra.FILENAME");
                if (cacheKey == null || cacheKey.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.btsfullalbum.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean merged = false;
                    // A merge of the current file into itself is skipped, which matches the check
                    // in mergeCache.
                    if (!cacheKey.equals(currentFile)) {
                        // If no map is registered under cacheKey, nothing is merged, nothing is
                        // deleted and no LOADED is broadcast.
                        AudioCacheMap cacheMapMerge = getCache(cacheKey);
                        if (cacheMapMerge != null) {
                            merged = true;
                            cacheMapMerge.deleteListener = deleteListener;
                            cacheMapMerge.statusListener = statusListener;
                            // Migrate any new state to existing cache map.
                            if (cacheMapMerge != cacheMap && cacheMap != null) {
                                cacheMapMerge.merge(cacheMap);
                            }
                            cacheMap = cacheMapMerge;
                            // Registering under currentFile makes the merged map the one a later
                            // save writes out. If currentFile is still "", putCache ignores the
                            // call.
                            putCache(currentFile, cacheMap);

                            // Delete from disk.
                            File file = getFileStreamPath(cacheKey);
                            String filename = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete runs off the main thread. Its result is ignored here;
                                // the notfound mark below is written whatever the outcome.
                                AsyncFileDeleter deleter = new AsyncFileDeleter(
                                        new AsyncFileDeleter.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                            }
                                        });
                                deleter.execute(filename);
                            }
                            // Remember not to bother looking for this cache file again.
                            markNotFound(AudioCacheService.this, cacheKey);

                            // Remove from memory.
                            if (cacheMaps != null) {
                                // The merged items now live under currentFile, so the entry for
                                // the merged file is dropped.
                                cacheMaps.remove(cacheKey);
                            }
                        }
                    }
                    // Setting lastChangeTime makes the merged map dirty, so the next saveIfChanged
                    // writes it under currentFile.
                    if (merged) {
                        // Mark saving is needed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheKey);
                    }
                }
                else {
                    // A LOADED for a key that is no longer current is ignored, so a slow load
                    // cannot replace the map of a file switched to later.
                    if (cacheKey.equals(currentFile)) {
                        // With merge on, the stored map for the key is adopted, and any items
                        // gathered while loading are merged into it. If nothing is stored,
                        // switchCache calls loadFile again; that call returns early because
                        // loadingFile still equals cacheKey, which is why loadingFile is cleared
                        // only after this call.
                        switchCache(cacheKey, true);
                        if (cacheKey.equals(nextFile)) {
                            nextFile = "";
                        }
                        // Mark saving is needed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheKey);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.btsfullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.btsfullalbum.extra.FILENAME");
                // Only the load tracked in loadingFile is reported; merge loads never set
                // loadingFile.
                if (cacheKey != null && cacheKey.equals(loadingFile)) {
                    broadcastCancelled(cacheKey);
                    loadingFile = "";
                }
            }
            else if ("com.example.btsfullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.btsfullalbum.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.btsfullalbum.extra.MERGE_AND_DELETE", false);
                // The file does not exist, so it is remembered and later mergeCache calls for it
                // return before starting the loader. A null cacheKey is ignored by markNotFound.
                if (mergeAndDelete) {
                    // Remember not to bother looking for this cache file again.
                    markNotFound(AudioCacheService.this, cacheKey);
                }
                else {
                    // A missing file during a plain load is reported as a generic error with an
                    // empty FILE.
                    if (cacheKey != null && cacheKey.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.btsfullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.btsfullalbum.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.btsfullalbum.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast or state change.
                if (mergeAndDelete) {
                    // Nothing to do here
                }
                else {
                    if (cacheKey != null && cacheKey.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless the same load is already in flight. loadingFile
     * is cleared by the loader receiver on LOADED (only when the key is current), CANCELLED,
     * FILE_NOT_FOUND and ERROR.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.btsfullalbum.extra.FILENAME", filename);
        loadingFile = filename;
        // A plain service start, unlike the saver and updater, which are started as foreground
        // services.
        startService(intent);
        if (filename.equals(nextFile)) {
            nextFile = "";
        }
    }

    /**
     * Reports deletions made by AudioCacheMap, forwarding success as DELETED and failure as an
     * error with a formatted message. Field initializers run in textual order, so this must stay
     * above the cacheMap field, which passes it to its constructor.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filename, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(filename, path);
            }
            else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // AudioCache represents current state to be used.
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Key of a load deferred until the current save finishes; the saver receiver starts it and
     * then clears it.
     */
    private String nextFile = "";
    /**
     * Keys of the save and load in flight, or "" when idle. Both are null until onCreate registers
     * the receivers; the equals calls elsewhere are made on the other string, so null is handled.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Each receiver is non-null only while registered; onCreate registers it if null and onDestroy
     * clears it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the current one. Only uris still in pendingDownloads
     * decrement activeCount; others are at most re-broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Respond to broadcasted info from the updater service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updater has marked an item as downloaded in another cache file.
            if ("com.example.btsfullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the downloaded uri in KEY and the local file in PATH, the
                // same extras set on the SET_DOWNLOADED intent.
                String fromUri = intent.getStringExtra("com.example.btsfullalbum.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.example.btsfullalbum.extra.PATH");
                boolean autoplay =
                        intent.getBooleanExtra("com.example.btsfullalbum.extra.AUTOPLAY", false);
                // Autoplay runs whether or not the uri is pending. A cancelled PendingIntent is
                // ignored, so playback just does not start.
                if (autoplay) {
                    // Send the autoplay intent to play the downloaded file.
                    PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.example.btsfullalbum.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }
                // Only downloads this instance tracks affect activeCount; a uri not pending is
                // still announced as downloaded below.
                if (isPending(fromUri)) {
                    // Handle audio download case otherwise ignore.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            // The set is dropped when empty, so isPending short-circuits on null.
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Example: with two active downloads, the first result takes the count to 1;
                    // the second takes it to 0, which saves if dirty and removes the foreground
                    // notification. The clamp keeps extra results from driving the count negative.
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.example.btsfullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.btsfullalbum.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isPending(fromUri)) {
                    // Handle audio download case otherwise ignore.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.btsfullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.btsfullalbum.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isPending(fromUri)) {
                    // Handle audio download case otherwise ignore.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader results, each tagged with the cache file that was current when download()
     * started it. A result is applied to cacheMap when its tag is the current file or when
     * cacheMap already holds the uri. A finished download tagged with another file is also
     * forwarded to the updater so its own cache file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Respond to broadcasted info from the downloader service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheKey =
                    intent.getStringExtra("com.example.btsfullalbum.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current and finishing after a switch to
            // "b" gives false here, so it is handled only if b's map contains the uri.
            boolean isCurrentFile = (cacheKey != null && cacheKey.equals(currentFile));
            if ("com.example.btsfullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.btsfullalbum.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Mark item as downloading if it belongs to the current cache file or is known to it.
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    // The uri is added to pendingDownloads here as well, so results for downloads
                    // not started by download() still decrement activeCount later.
                    String toPath = intent.getStringExtra("com.example.btsfullalbum.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // Handle the downloaded file.
            if ("com.example.btsfullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.btsfullalbum.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.example.btsfullalbum.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay =
                            intent.getBooleanExtra("com.example.btsfullalbum.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Send the autoplay intent to play the downloaded file.
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.example.btsfullalbum.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Check if this was an audio download case rather than callback.
                    boolean decrementCount = isCurrentFile || isPending(fromUri);

                    // The uri is removed even when no decrement follows, so a finished download
                    // never stays pending.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (decrementCount) {
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs whether or not the block above applied, so a uri held by both maps is
                // updated here and also forwarded to the file it was tagged with.
                if (!isCurrentFile) {
                    // Let the updater mark the item as downloaded in its own cache file.
                    String toPath = intent.getStringExtra("com.example.btsfullalbum.extra.TO_PATH");
                    // Without the cache key, uri or path the updater cannot act, so the result is
                    // not forwarded.
                    if (cacheKey == null || cacheKey.length() <= 0
                            || fromUri == null || fromUri.length() <= 0
                            || toPath == null || toPath.length() <= 0) {
                        // Shouldn't happen, can't do much here anyway.
                        return;
                    }
                    Intent mergeIntent = new Intent(
                            "com.example.btsfullalbum.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    // All downloader extras are copied, including AUTOPLAY and AUTOPLAY_INTENT,
                    // before the three extras below are set.
                    mergeIntent.putExtras(intent.getExtras());
                    // Pass this file's key and new file path to the updater.
                    mergeIntent.putExtra("com.example.btsfullalbum.extra.AUDIO_CACHE_FILENAME", cacheKey);
                    mergeIntent.putExtra("com.example.btsfullalbum.extra.KEY", fromUri);
                    mergeIntent.putExtra("com.example.btsfullalbum.extra.PATH", toPath);
                    ContextCompat.startForegroundService(
                            AudioCacheService.this, mergeIntent);
                }
            }
            else if ("com.example.btsfullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.btsfullalbum.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    long progress = intent.getLongExtra("com.example.btsfullalbum.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.example.btsfullalbum.extra.TOTAL_BYTES", 0);
                    String toPath =
                            intent.getStringExtra("com.example.btsfullalbum.extra.TO_PATH");
                    // Just show the filename in the notification
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int index = filename.lastIndexOf('/');
                        if (index < 0) {
                            index = filename.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = filename.substring(index + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in download(), so the foreground
                    // notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.btsfullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.btsfullalbum.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    // Check if this was an audio download case rather than callback.
                    boolean decrementCount = isCurrentFile || isPending(fromUri);

                    if (decrementCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.btsfullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.btsfullalbum.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage =
                            intent.getStringExtra("com.example.btsfullalbum.extra.ERROR_MESSAGE");
                    // With no message, the generic error with an empty FILE is sent instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The downloader's message goes in the ERROR_MESSAGE extra and the uri in
                        // FILE. broadcastError() sends the same action with FILE set to "".
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.btsfullalbum.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.btsfullalbum.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.btsfullalbum.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Check if this was an audio download case rather than callback.
                    boolean decrementCount = isCurrentFile || isPending(fromUri);

                    if (decrementCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Attached to every map this service adopts. Each status change marks the cache dirty,
     * broadcasts STATUS_CHANGE with the state's enum name and the uri, and forwards the change to
     * the optional listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state) {
            // Mark saving is needed.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast state change
            Intent intent = new Intent();
            intent.setAction("com.example.btsfullalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum name is sent, so receivers can turn it back into a state with valueOf.
            intent.putExtra("com.example.btsfullalbum.extra.STATUS", state.name());
            intent.putExtra("com.example.btsfullalbum.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(filename, state);
            }
        }
    };

    // Broadcast saved item
    void broadcastSaved(String fromUri) {
        // Sends the cache file key in FILENAME; the saver receiver calls this with the key just
        // saved.
        Intent intent = new Intent();
        intent.setAction("com.example.btsfullalbum.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.btsfullalbum.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast downloading item
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.btsfullalbum.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.btsfullalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast downloaded item
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.btsfullalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.btsfullalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: a null uri or a null set gives false, so download() does not fail here before its
     * own null check.
     */
    final boolean isPending(String fromUri) {
        // True while a download for this uri is in progress
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    // Broadcast cancelled item
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.btsfullalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.btsfullalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast deleted item
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.btsfullalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.btsfullalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast generic error
    final void broadcastError() {
        // An empty FILE tells receivers the error is not tied to one item, unlike
        // broadcastErrorMessage.
        Intent intent = new Intent();
        intent.setAction("com.example.btsfullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.btsfullalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast error message
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.btsfullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.btsfullalbum.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.btsfullalbum.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast loaded file
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.btsfullalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.btsfullalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a ServiceBinder built around this instance, so a bound client can call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because registering receivers below and every broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // download() checks NetworkState.isConnected, so it is initialised here before any
        // download request can arrive.
        NetworkState.init(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android 8 and later. Low importance, with no lights,
        // vibration or badge, keeps download progress quiet, and VISIBILITY_SECRET hides it on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the EMPTY constant is replaced with a new map before the status listener
        // is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if not yet registered, so repeated onCreate calls do
        // not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.btsfullalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.btsfullalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.btsfullalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.btsfullalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.btsfullalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.btsfullalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.btsfullalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.btsfullalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The in-flight marker starts as "" together with its receiver, so startSaver's
            // duplicate check has a defined value.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.btsfullalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.btsfullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.btsfullalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.btsfullalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.btsfullalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.btsfullalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.btsfullalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies to the final save below are no longer
        // handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means the final save is not skipped even if an earlier save
            // never reported back.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared below, because startSaver ignores a null map.
        saveIfChanged();

        // Listeners are detached because the map may stay reachable through cacheMaps after this
        // instance is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service. Any other action is ignored.
        if (action.equals("com.example.btsfullalbum.AudioCache.action.START")) {
        } else if (action.equals("com.example.btsfullalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.btsfullalbum.extra.FILENAME");
            // A missing filename falls back to currentFile. If both are empty, startSaver ignores
            // the request.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when dirty; without it, it always runs.
            boolean autoSave =
                    intent.getBooleanExtra("com.example.btsfullalbum.extra.ONLY_IF_CHANGED", false);
            if (!autoSave || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.example.btsfullalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.btsfullalbum.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // As with saves, an empty key falls back to currentFile, and loadFile ignores a key
            // that is still empty.
            loadFile(filename);
        } else if (action.equals("com.example.btsfullalbum.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.btsfullalbum.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.btsfullalbum.extra.FROM_URI");
            boolean overwrite =
                    intent.getBooleanExtra("com.example.btsfullalbum.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("com.example.btsfullalbum.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.example.btsfullalbum.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, playIntent);
        } else if (action.equals("com.example.btsfullalbum.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.btsfullalbum.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // Not restarted by the system if killed; requests are not redelivered.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    // Optional listener notified of status changes
    private AudioCacheApi.StatusListener listener;

    /**
     * Makes filename the current cache file. The first call merges the items gathered so far into
     * that file's map. Later calls store the old map under the old key, start its save, and switch
     * without merging. Example: current "a", call with "b": the map is stored under "a", the saver
     * starts for "a", then b's stored map is adopted, or a fresh map is created and "b" is loaded.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) return;
        // With no map, for example after onDestroy, there is nothing to save, so the switch
        // happens directly.
        if (cacheMap != null) {
            // Current item wasn't changed
            if (filename.equals(currentFile)) return;
            if (currentFile == null || currentFile.length() <= 0) {
                // Current file not set yet, just switch
                switchCache(filename, true);
                return;
            }
            // Save old cacheMap to cacheMaps and trigger save
            putCache(currentFile, cacheMap);
            // Save to storage while switching
            saveFile(currentFile);
        }
        // Switch to the other song's cacheMap
        switchCache(filename, false);
    }

    /**
     * Each of these accessors delegates to cacheMap. When it is null, setters do nothing and
     * getters return false, CacheItem.empty() or "".
     */
    public final void setStatus(String filename, CacheItem.CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, cacheState);
        }
    }

    public final boolean isDownloaded(String fromUri) {
        return (cacheMap != null) ? cacheMap.isDownloaded(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return (cacheMap != null) ? cacheMap.contains(fromUri) : false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final String getFilePath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getPath(fromUri) : "";
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setComplete(String fromUri, boolean completeState) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, completeState);
        }
    }

    public final void mergeCache(String filename) {
        // All this is done in the background and does not affect the currently playing file.
        if (filename.length() <= 0) return;
        // Files recorded by markNotFound are skipped, so a missing cache file is not looked for
        // again.
        boolean notFound = false;
        SharedPreferences prefs =
                getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        if (notFound) return;
        if (filename.equals(currentFile)) {
            // This is the same as what is currently being played
            // so do nothing.
            return;
        }
        // MERGE_AND_DELETE marks the load as a merge, so the loader receiver folds it into the
        // current map and deletes the file. loadingFile is not set, so several merges can run
        // alongside a normal load.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.btsfullalbum.extra.FILENAME", filename);
        intent.putExtra("com.example.btsfullalbum.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Same as download with no overwrite, no autoplay and no play intent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    // overwrite means download and overwrite the item even if it is already downloaded.
    public final boolean download(String fromUri,
                            boolean overwrite,
                            boolean autoplay,
                            PendingIntent playIntent) {
        // A uri already being downloaded reports success at once, before the other checks, so it
        // is never started or counted twice.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap == null) {
            return false;
        }

        // Return if no URL string was passed in
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Check if item is already in cache before downloading
        if (!overwrite && cacheMap.isDownloaded(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            // If the recorded file no longer exists, the shortcut is skipped and the item is
            // downloaded again below.
            if (new File(toPath).exists()) {
                // The cached copy is reused: status READY, an ALREADY_IN_CACHE broadcast, and no
                // change to activeCount.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.example.btsfullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.btsfullalbum.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);
                // Already exists in cache, no download to do.
                return true;
            }
        }

        // When offline, nothing changes and false is returned.
        if (NetworkState.isConnected()) {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Incremented before the job starts; each finished, cancelled or failed result for a
            // current or pending uri decrements it, and the service leaves the foreground at 0.
            ++activeCount;
            startForeground(R.id.audio_download_notification, notification);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // The cache directory is created if needed; mkdirs's result is not checked, so a
            // failure shows up later as a download error.
            File cacheFile = new File(cacheMap.getDirectory());
            cacheFile.mkdirs();
            // The new path is stored in the map before the intent is built, and TO_PATH then reads
            // it back from the map.
            String toPath = cacheMap.createPath(fromUri);
            cacheMap.setPath(fromUri, toPath);
            // Call service to download the file.
            Intent intent = new Intent(
                    this,    // context
                    FileDownloader.class);
            intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.btsfullalbum.extra.TO_PATH", cacheMap.getPath(fromUri));
            intent.putExtra("com.example.btsfullalbum.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY", autoplay);
            // Tagged with the current file, so the result can be told apart from a file switched
            // to later.
            intent.putExtra("com.example.btsfullalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.example.btsfullalbum.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null) {
                intent.putExtra("com.example.btsfullalbum.extra.AUTOPLAY_INTENT", playIntent);
            }
            // The downloader always gets OVERWRITE false; the overwrite argument only decides
            // whether the already-in-cache shortcut above is skipped.
            intent.putExtra("com.example.btsfullalbum.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            // HTML responses are listed as unacceptable to the downloader.
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.btsfullalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(intent);
            // Marked pending last; later calls for the same uri return at the first check.
            addPending(fromUri);
            return true;
        }
        return false;
    }

    // Delete from cache given the url
    public final boolean deleteFile(String fromUri) {
        if (cacheMap == null
                || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (cacheMap.isDownloaded(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    AsyncFileDeleter deleter = new AsyncFileDeleter(
                            new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        // The callback reads the cacheMap field when the delete
                                        // completes, not when it started.
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    deleter.execute(path);
                } else {
                    // The file is already gone, so the item is simply marked not downloaded and
                    // ready.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    // Cancel downloading file
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null
                || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState currentState = cacheMap.getStatus(fromUri);
        if (currentState == CacheItem.CacheState.QUEUED
                || currentState == CacheItem.CacheState.DOWNLOADING) {
            Intent intent =
                    new Intent("com.example.btsfullalbum.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.example.btsfullalbum.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.btsfullalbum.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.example.btsfullalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

}
