/*
 * Keeps, per track uri, a CacheItem with state, local path, downloaded flag and progress. Setters
 * create the item on demand through item(). Getters never add one and fall back to
 * CacheItem.empty() or the key itself. setStatus reports real state changes to statusListener.
 * writeTo and readFrom define the binary file format that AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater use.
 */
package com.valvotia.btsfullalbum;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One cache file's index: each track uri mapped to its CacheItem. AudioCacheService keeps the
 * current one; AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater read and write it.
 */
public class AudioCacheMap {

    /** Told when a cached file was deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String filename, String path, boolean deleted);
    }

    /** A shared map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    /**
     * Set by package code; while null, state changes go unreported. readFrom and the constructor
     * leave it null.
     */
    AudioCacheApi.StatusListener statusListener;

    // Read by the saver's thread while the service changes it.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The uri's item, added when missing.
    private CacheItem item(String fromUri) {
        // fromUri must be non-null, because ConcurrentHashMap rejects null keys with
        // NullPointerException.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public boolean contains(String fromUri) {
        // The null check is needed because containsKey(null) on a ConcurrentHashMap throws instead
        // of returning false.
        return fromUri != null && items.containsKey(fromUri);
    }

    /** The uri's item, or an empty one that is not in the map. */
    public CacheItem getItem(String fromUri) {
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        // The fallback is never stored, so reading an unknown uri does not grow the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    /** Sets the uri's state; a change is told to the status listener. */
    public void setStatus(String fromUri, CacheItem.CacheState state) {
        CacheItem item = item(fromUri);
        // Setting the same state twice notifies the listener only once, for the first call.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    }

    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    /**
     * The local file path of a uri in the map. Anything else, such as an item's filePath, is
     * returned as it is.
     */
    public String getPath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // A known uri gives its item's filePath, which may itself be unset. An unknown key such as
        // a path is returned as it is, so calling getPath on a result returns that result again.
        return (item != null) ? item.filePath : key;
    }

    public void setPath(String fromUri, String path) {
        item(fromUri).filePath = path;
    }

    /** A file path in the cache directory for downloading the uri. */
    public String createPath(String fromUri) {
        // The name is the uri's hashCode in hex; a hash of -1 gives the file name ffffffff. Two
        // uris with the same hash get the same path.
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode())).getPath();
    }

    /** Folder of the downloaded files, under the app's temporary-file (cache) directory. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    /** Takes in all items of the other map; its items replace this map's for the same uri. */
    public void merge(AudioCacheMap other) {
        // putAll copies references, so after a merge both maps share the same CacheItem objects,
        // and a change through one map shows in the other.
        items.putAll(other.items);
    }

    /** Writes the items in the format that readFrom() reads. */
    void writeTo(DataOutputStream out) throws IOException {
        // Copying first keeps the written count equal to the number of entries even if the service
        // changes the map during the write.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // Layout: an int count, then per entry the uri, the state name, the file path (all as
        // writeUTF), the downloaded boolean and the progress int. Each item's state and filePath
        // must be non-null here.
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    /** A new map, without listeners, holding the items that writeTo() wrote. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less yields an empty map. A short file throws EOFException, and an
        // unknown state name makes valueOf throw IllegalArgumentException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }
}
