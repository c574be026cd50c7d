/*
 * Records a finished download against a cache file on a worker thread. It finds the map in the
 * registry, else in the file, else starts an empty one, then writes it back and broadcasts the
 * result. Updating a registered map also reaches that map's status listener and keeps the
 * in-memory map and the file in step, while a map read from the file is only written back.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cloud.lornevia.quranabdullahaljuhani.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * no longer AudioCacheService's current file. The map is the one registered under that name, else
 * the one in the file, else a new one. Answers SAVED with a copy of the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT, ...), or ERROR with KEY. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    /** Neither the downloader's nor the saver's notification id. */
    static final int NOTIFICATION_ID = 0x5A7F;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (intent == null || !"cloud.lornevia.quranabdullahaljuhani.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.KEY");
        String path = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.PATH");
        boolean saved = false;
        // All three extras must be present and non-empty; if any one is missing the answer is
        // ERROR.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map, so the first download recorded for a
                        // file creates that file. An unreadable file goes to the catch below
                        // instead.
                        cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Adding the key as a new entry can evict the map's oldest entry and delete its
                // file. Path and loaded are set before status, so a listener that hears DOWNLOADED
                // already finds hasLocalFile true.
                cacheMap.setLocalPath(key, path);
                cacheMap.setLoaded(key, true);
                cacheMap.setStatus(key, CacheState.DOWNLOADED);
                cacheMap.save(this, filename);
                saved = true;
            } catch (IOException e) {
                // An unreadable file is left as it is.
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent();
        if (saved) {
            // The request's extras all go back, so the requester gets its own autoplay data
            // without having to keep it.
            resultIntent.putExtras(intent);
            resultIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCacheUpdater.broadcast.SAVED");
        } else {
            resultIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCacheUpdater.broadcast.ERROR");
            resultIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.KEY", key);
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
