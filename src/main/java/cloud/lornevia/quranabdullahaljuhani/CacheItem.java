/*
 * Holds one URL's cache record: a status whose label comes from string resources, the playback
 * position, the local file path, whether the file is loaded, and a key; copy gives a separate
 * record with the same values.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.content.Context;

/**
 * The download cache's entry for one file URL.
 */
public class CacheItem {
    public enum CacheState {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        /**
         * 0 marks a state with no label text; getLabel checks for it before calling getString.
         */
        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * The status text shown to the user; NONE has none.
         */
        public String getLabel(Context context) {
            return labelResId != 0 ? context.getString(labelResId) : "";
        }
    }

    public CacheState status = CacheState.NONE;
    /** Playback position in milliseconds. */
    public int progress;
    public String localPath = "";
    /** True while the file at localPath holds the downloaded track. */
    public boolean loaded;
    public String key = "";

    public static CacheItem newInstance() {
        return new CacheItem();
    }

    /**
     * Field by field; the strings are immutable, so later changes to the copy never alter this
     * item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.localPath = localPath;
        item.loaded = loaded;
        item.key = key;
        return item;
    }
}
