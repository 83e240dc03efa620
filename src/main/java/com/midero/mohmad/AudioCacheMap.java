/*
 * Tracks download state per URI (stored path, progress, status, merged flag) in an access-ordered
 * LinkedHashMap capped at maxItems, evicting the least recently used entry and deleting that
 * entry's file. Every mutator holds the map's monitor and creates the item on demand through
 * obtain. Status changes reach the StatusListener after the monitor is released. Readers hand out
 * copies, never live items. write snapshots the entries through entries() and stores them as a
 * JSON array, and read rebuilds a map from that array in the same order.
 */
package com.midero.mohmad;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio files by URI. Past maxItems the least recently used item is dropped and its
 * file deleted. The map is written to and read from its file as JSON.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes the file of an item it dropped.
     */
    public interface MapListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /**
     * With maxItems 0 every put is evicted at once: after obtain puts a new item, size() is 1,
     * which exceeds 0, so the entry is removed. Its path is still the empty default, so no file is
     * touched. Setters therefore change a detached item and nothing stays tracked.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "AudioCache";

    /**
     * Volatile so a listener set from another thread is seen without the monitor; each use reads
     * the field once into a local before the null check.
     */
    volatile StatusListener statusListener;
    volatile MapListener mapListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, MapListener mapListener) {
        this.mapListener = mapListener;
        // access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. Example with maxItems 2: a third new URI makes size() 3, so
                // the eldest entry, the one least recently read or written, is removed.
                if (size() <= maxItems) return false;
                String path = eldest.getValue().path;
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        boolean success = file.delete();
                        MapListener listener = AudioCacheMap.this.mapListener;
                        if (listener != null) listener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Callers hold the monitor, except read, which fills a map no other thread can see yet. Both
     * get and put count as access, and adding an item can evict the eldest one and delete its
     * file.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Invoked after the synchronized block, so listener code runs without this map's monitor held.
     */
    private void notifyStatus(String fromUri, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        notifyStatus(fromUri, status);
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(fromUri, status);
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public synchronized void setMerged(String fromUri, boolean merged) {
        obtain(fromUri).merged = merged;
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    public synchronized boolean isTracked(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        // get counts as access, so isCached, getPath and getItem all make the item the most
        // recently used.
        CacheItem item = items.get(fromUri);
        return item != null && item.merged;
    }

    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.path : "";
    }

    /**
     * The name part of the item's path.
     */
    public String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A file in the cache directory named after the URI's last path segment.
     */
    public String createPath(String fromUri) {
        return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getPath();
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Puts the other map's items into this one.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own monitor before this one is taken, so the
        // two monitors are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            // An item already here under the same URI is replaced by the other map's copy. Each
            // put counts as access and may evict entries beyond maxItems, deleting their files.
            for (Map.Entry<String, CacheItem> entry : entries) items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the items, least recently used first, as JSON.
     */
    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.path)
                        .put("progress", item.progress)
                        .put("status", item.status.name())
                        .put("merged", item.merged));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by {@link #write(File)}; FileNotFoundException when there is no file.
     */
    public static AudioCacheMap read(File file, int maxItems) throws IOException {
        // A missing file gives length 0 here and then a FileNotFoundException from
        // FileInputStream, which AudioCacheLoader answers with FILE_NOT_FOUND.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // No MapListener is attached. If the array holds more than maxItems entries, the earliest
        // ones are still evicted and their files deleted.
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.obtain(object.getString("uri"));
                item.path = object.optString("path");
                item.progress = object.optInt("progress");
                // uri and status are required, and a missing one raises JSONException. An unknown
                // status name makes valueOf throw IllegalArgumentException. Both surface as
                // IOException. path, progress and merged fall back to "", 0 and false.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.merged = object.optBoolean("merged");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
