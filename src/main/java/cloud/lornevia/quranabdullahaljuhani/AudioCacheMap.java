/*
 * Keeps a per-URL record of download state (progress, CacheState, local path, loaded flag and a
 * file key) in an insertion-ordered map capped at maxEntries, and persists it as a JSON array
 * through save and load. Every access to the entries holds the map's monitor, while the listeners
 * are read from volatile fields and called outside it. Setters create an entry on first use
 * through item(), so writing to an unknown URL adds it, which can evict the oldest entry and
 * delete that entry's downloaded file.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.content.Context;
import android.os.Environment;

import cloud.lornevia.quranabdullahaljuhani.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: an entry per file URL, at most maxEntries of them. Past that the eldest entry
 * is dropped and its downloaded file deleted. Downloads go to a folder on external storage.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;
    private final int maxEntries;
    /**
     * The map keeps insertion order, not access order, so reading or updating an entry never
     * spares it from eviction; only mergeFrom moves an entry to the newest end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This runs after each put. With maxEntries 2 holding A and B, adding C makes the size
            // 3, so A is dropped.
            if (size() <= maxEntries) {
                return false;
            }
            CacheItem item = eldest.getValue();
            if (item.localPath.length() > 0) {
                // A file that is already gone counts as a successful delete. The listener hears
                // the outcome either way, but only for entries that had a local path.
                boolean result = !new File(item.localPath).exists() || new File(item.localPath).delete();
                FileDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(eldest.getKey(), item.localPath, result);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxEntries, FileDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.newInstance();
            // The key is the URL's hashCode as eight hex digits, so a hash of -1 gives "ffffffff".
            // Two URLs can share a key; createLocalPath's numbered names keep them apart on disk.
            item.key = String.format("%08x", fromUri.hashCode());
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Adds the other map's entries; where both hold a URL, the other map's entry wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Removing first places the entry at the newest end of the order, whereas a plain
                // put on an existing key would keep its old place.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    public synchronized int getProgress(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URL reads as progress 0, a NONE status, an empty path and an empty key, and
        // reading adds no entry.
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String fromUri, int value) {
        item(fromUri).progress = value;
    }

    public void updateProgress(String fromUri, int value, CacheState status) {
        setProgress(fromUri, value);
        setStatus(fromUri, status);
    }

    public synchronized CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheState.NONE;
    }

    public void setStatus(String fromUri, CacheState status) {
        synchronized (this) {
            item(fromUri).status = status;
        }
        StatusListener listener = statusListener;
        // The listener runs after the lock is released, so other threads are not held up while it
        // works.
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized boolean hasFile(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean hasLocalFile(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A path alone is not enough: the entry also has to be marked loaded, as AudioCacheUpdater
        // does after a download.
        return item != null && item.loaded && item.localPath.length() > 0;
    }

    public synchronized String getLocalPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.localPath : "";
    }

    public synchronized void setLocalPath(String fromUri, String path) {
        item(fromUri).localPath = path != null ? path : "";
    }

    /**
     * A path in the cache folder that no file has yet, named after the entry's key.
     */
    public synchronized String createLocalPath(String fromUri) {
        String name = item(fromUri).key;
        int dot = fromUri.lastIndexOf('.');
        String extension = dot > fromUri.lastIndexOf('/') ? fromUri.substring(dot) : "";
        if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
            extension = "";
        }
        File file = new File(getDirectory(), name + extension);
        // If "k.mp3" exists, the next tries are "k-1.mp3", "k-2.mp3" and so on. The path is only
        // chosen and no file is created, so two calls made before a file is written return the
        // same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), name + "-" + i + extension);
        }
        return file.getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/cloud.lornevia.quranabdullahaljuhani/files/audio_cache").getPath();
    }

    public synchronized void setLoaded(String fromUri, boolean value) {
        item(fromUri).loaded = value;
    }

    /**
     * A copy of the entry, or an empty one.
     */
    public synchronized CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.newInstance();
    }

    public synchronized String getFileKey(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.key : "";
    }

    /**
     * Writes the entries to a file in the app's files dir.
     */
    public void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The JSON is built under the lock and written after it, so the file gets one
            // consistent snapshot without holding the lock during I/O.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("localPath", item.localPath)
                            .put("loaded", item.loaded)
                            .put("key", item.key));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * Reads a map that save() wrote. FileNotFoundException when there is none, IOException when it
     * can't be read.
     */
    public static AudioCacheMap load(Context context, String filename, int maxEntries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A FileNotFoundException from here passes through uncaught, which is how callers tell a
        // missing file from an unreadable one.
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.newInstance();
                item.status = CacheState.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.localPath = object.getString("localPath");
                item.loaded = object.getBoolean("loaded");
                item.key = object.getString("key");
                // Entries are added in the file's order under the same eviction rule. A file
                // holding more than maxEntries entries therefore loses its first ones on load, and
                // their downloaded files are deleted, with no delete listener set yet to hear of
                // it.
                map.items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // The IllegalArgumentException covers a status name that CacheState does not have.
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }
}
