/*
 * Keeps a podcast's metadata and track list together with the audio service's current index and
 * player state, which are volatile for reading across threads. PlaylistFile saves and loads a
 * playlist as one JSON object in the app's private files, and PlaylistBuilder makes one from
 * parallel arrays; both track progress in a public status that another thread can set to
 * cancelled, and both check it inside their loops. Playlist(PlaylistFile, Context) copies a loaded
 * playlist into a new one whose state and index start fresh.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.content.Context;

import cloud.lornevia.quranabdullahaljuhani.AudioService.PlayerState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's tracks, with the index and player state of the track that the audio service is on.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String iconUrl;
    public String folder;
    public String ownerClassName;
    public String ownerSimpleName;
    public volatile PlayerState state = PlayerState.Stopped;
    /** Index of the track that the audio service is on, -1 before any. */
    volatile int currentIndex = -1;
    final List<AudioItem> items = new ArrayList<>();

    Playlist() {
    }

    /**
     * The playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist stored = file.playlist;
        id = stored.id;
        title = stored.title;
        description = stored.description;
        imageUrl = stored.imageUrl;
        iconUrl = stored.iconUrl;
        folder = stored.folder;
        ownerClassName = stored.ownerClassName;
        ownerSimpleName = stored.ownerSimpleName;
        // The new list holds the same AudioItem objects as the file's playlist, so editing an item
        // shows in both; state and currentIndex keep their defaults, Stopped and -1.
        items.addAll(stored.items);
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1 before any track, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Needs a non-null id; two playlists without ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A playlist as stored in a file of the app's files dir (JSON).
     */
    public static class PlaylistFile {
        public enum FileStatus { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED; start and finish never replace
         * a CANCELLED status.
         */
        public volatile FileStatus status = FileStatus.PENDING;
        /** When the file was saved, in milliseconds. */
        public long timestamp;
        /** What the file holds. */
        final Playlist playlist;

        public PlaylistFile() {
            playlist = new Playlist();
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return status == FileStatus.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it can't be
         * read. A cancel during the load leaves the status CANCELLED and the items incomplete.
         */
        public void load(Context context, String filename) throws IOException {
            // A file cancelled before loading is left untouched: nothing is read and the status
            // stays CANCELLED.
            if (!start()) {
                return;
            }
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // Decoding only after everything is read keeps multi-byte UTF-8 characters whole
                // even when they span two reads.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
                // timestamp and items are required: if either is missing, getLong or getJSONArray
                // throws JSONException, which becomes FAILED plus an IOException.
                timestamp = json.getLong("timestamp");
                // optString with a null fallback turns an absent key into null, matching save,
                // where putting a null value leaves the key out.
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.iconUrl = json.optString("iconUrl", null);
                playlist.folder = json.optString("folder", null);
                playlist.ownerClassName = json.optString("ownerClassName", null);
                playlist.ownerSimpleName = json.optString("ownerSimpleName", null);
                JSONArray array = json.getJSONArray("items");
                // Cleared first, so a second load replaces the tracks instead of adding to them; a
                // cancel below leaves just the tracks read so far.
                playlist.items.clear();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        // Returns without finish, so the status stays CANCELLED; the resource
                        // block still closes the file.
                        return;
                    }
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.fileUrl = object.optString("fileUrl", null);
                    item.title = object.optString("title", null);
                    item.description = object.optString("description", null);
                    item.date = object.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = object.optInt("duration");
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.trackType = object.optString("trackType", null);
                    playlist.items.add(item);
                }
            } catch (JSONException e) {
                // JSON errors become IOException so callers handle one exception type; the status
                // is FAILED either way.
                status = FileStatus.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                status = FileStatus.FAILED;
                throw e;
            }
            finish();
        }

        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            // MODE_PRIVATE replaces any existing file of that name; the whole JSON is written in
            // one call at the end.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken at save time and kept on this object even if the write below fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("iconUrl", playlist.iconUrl);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("ownerSimpleName", playlist.ownerSimpleName);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("fileUrl", item.fileUrl);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("date", item.date);
                    object.put("duration", item.duration);
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("trackType", item.trackType);
                    array.put(object);
                }
                json.put("items", array);
                // UTF-8, matching the decoding in load.
                out.write(json.toString().getBytes(Charset.forName("UTF-8")));
            } catch (JSONException e) {
                status = FileStatus.FAILED;
                throw new IOException("Unable to write playlist file " + filename, e);
            } catch (IOException e) {
                status = FileStatus.FAILED;
                throw e;
            }
            finish();
        }

        /**
         * Returns false for a cancelled file, so load and save then do nothing; otherwise marks it
         * RUNNING under the lock shared with finish.
         */
        private synchronized boolean start() {
            if (isCancelled()) {
                return false;
            }
            status = FileStatus.RUNNING;
            return true;
        }

        private synchronized void finish() {
            // A cancel that arrived during the work stays CANCELLED instead of turning DONE.
            if (!isCancelled()) {
                status = FileStatus.DONE;
            }
        }
    }

    /**
     * Makes a playlist whose tracks come from four parallel arrays: file URL, title, description
     * and track type.
     */
    public static class PlaylistBuilder {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String title;
        public String imageUrl;
        public String description;
        public String iconUrl;
        private final String id;
        private final String folder;
        /**
         * Empty by default, so a build without setTracks gives a playlist with no tracks.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * The arrays are kept, not copied; changes to them before build show in the result.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns null when the build was cancelled before or while it ran.
         */
        public Playlist build() {
            // Check and state change run under the lock, so a cancel cannot slip between them; a
            // cancel before build returns null without any work.
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = ExpandState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.title = title;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.iconUrl = iconUrl;
            // files sets the track count; shorter titles, descriptions or trackTypes give null for
            // the missing positions, e.g. 3 files and 2 titles leave the third title null.
            for (int i = 0; i < files.length; i++) {
                // Checked once per track so a cancel stops a long build early; the partial
                // playlist is dropped.
                if (isCancelled()) {
                    return null;
                }
                AudioItem item = new AudioItem();
                item.fileUrl = files[i];
                item.title = i < titles.length ? titles[i] : null;
                item.description = i < descriptions.length ? descriptions[i] : null;
                item.trackType = i < trackTypes.length ? trackTypes[i] : null;
                playlist.items.add(item);
            }
            // A cancel after the last track still wins; once DONE, cancel has no effect, so a
            // finished result is never discarded.
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = ExpandState.DONE;
            }
            return playlist;
        }

        /**
         * Stops a build that is pending or running.
         */
        public synchronized void cancel() {
            // DONE and CANCELLED stay as they are; cancelling twice is harmless.
            if (state == ExpandState.PENDING || state == ExpandState.RUNNING) {
                state = ExpandState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
