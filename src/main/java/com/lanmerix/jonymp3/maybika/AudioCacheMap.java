/*
 * Holds one CacheItem per track URL in a concurrent map, so background work and the UI can read
 * and update entries from different threads. Setters create an entry on first use, while getItem
 * hands out a throwaway empty item for unknown keys, so reads never add entries. Files live in one
 * directory under the public music folder under names from generateName; save and load write and
 * read the whole map in a fixed binary layout, and merge folds another map into this one, deleting
 * conflicting files.
 */
package com.lanmerix.jonymp3.maybika;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps track URLs (the keys) to their {@link CacheItem}s.
 */
class AudioCacheMap {

    /**
     * Told after merge tries to delete a conflicting file, with the key, the path and whether
     * File.delete succeeded.
     */
    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * One shared instance created without a delete listener; every use of EMPTY refers to the same
     * map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told on every setStatus call, even when the status does not change; null means nobody is
     * told.
     */
    StatusListener statusListener;

    DeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, which is why hasKey and getItem check for null before
     * touching it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean hasKey(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return whether the key has a file name
     */
    boolean isCached(String key) {
        // An unknown or null key yields an empty item whose name is null, so it counts as not
        // cached.
        return getItem(key).name != null;
    }

    /**
     * @return the key's item, or an empty one for an unknown key
     */
    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return the path of the key's file, or "" if it has none
     */
    String getPath(String key) {
        // Joins the download directory with the stored name, e.g. name a.mp3 gives the directory's
        // path followed by /a.mp3; whether that file exists is not checked.
        return isCached(key) ? new File(getDirectory(), getItem(key).name).getPath() : "";
    }

    /**
     * @return the directory downloads go to
     */
    String getDirectory() {
        // The same directory for every map: an app-named folder inside the shared music directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "com.lanmerix.jonymp3.maybika").getPath();
    }

    /**
     * @return a file name made from the URL's last segment, which no other key of this map uses
     */
    String generateName(String key) {
        // Characters other than letters, digits, dot, underscore and dash become underscores, so a
        // last segment My Song.mp3 gives My_Song.mp3. If another key uses that, the loop tries
        // 1_My_Song.mp3, then 2_My_Song.mp3, always prefixing the base. A URL with no last segment
        // falls back to track.
        String segment = Uri.parse(key).getLastPathSegment();
        String base = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.isEmpty()) base = "track";
        String name = base;
        for (int n = 1; isNameUsed(name, key); n++) {
            name = n + "_" + base;
        }
        return name;
    }

    /**
     * The key's own entry is skipped, so asking again for a key that already has a name can give
     * that same name back. Each call scans every entry.
     */
    private boolean isNameUsed(String name, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().name)) return true;
        }
        return false;
    }

    private CacheItem item(String key) {
        // Creates the entry atomically if absent; every setter goes through here, so setting any
        // field of an unknown key adds it with defaults.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    void setName(String key, String name) {
        item(key).name = name;
    }

    void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Takes the other map's keys that this one lacks. Where both hold a key with different files,
     * this map keeps its own and the other file is deleted.
     */
    void merge(AudioCacheMap other) {
        // Entries only this map has are left alone, and a key it lacks takes the other map's
        // CacheItem object itself. When both have the key and the other name is set and differs,
        // even from a null name here, the other file is deleted and this item stays; e.g. mine
        // a.mp3, theirs 1_a.mp3 deletes 1_a.mp3 from the shared directory. A null or equal name on
        // the other side changes nothing.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem mine = items.get(key);
            String theirs = entry.getValue().name;
            if (mine == null) {
                items.put(key, entry.getValue());
            } else if (theirs != null && !theirs.equals(mine.name)) {
                String path = other.getPath(key);
                boolean success = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, path, success);
                }
            }
        }
    }

    /**
     * writes this map into the app-private file <code>fileName</code>
     */
    void save(Context context, String fileName) throws IOException {
        // Copies the entries first so the count written always matches the entries written, even
        // if another thread changes the map meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // Per entry the layout is key, name, status name, pinned, progress, after one
                // leading count; a null name is written as the empty string, which load turns back
                // into null.
                out.writeUTF(item.name != null ? item.name : "");
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * reads a map that {@link #save(Context, String)} wrote into the app-private file
     * <code>fileName</code>
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The loaded map has neither a delete nor a status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of zero or less reads no entries. A status name the enum lacks makes valueOf
            // throw IllegalArgumentException, and a file cut short ends in EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                String name = in.readUTF();
                item.name = name.isEmpty() ? null : name;
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
            }
        }
        return map;
    }
}
