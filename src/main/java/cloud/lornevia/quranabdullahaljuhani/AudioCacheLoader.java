/*
 * Loads a saved cache map on an IntentService worker thread, one request at a time, and publishes
 * it by registering it with AudioCacheService under its file name. The outcome goes out as a local
 * broadcast, so the requester learns whether to use the map, start afresh or give up.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir, registers the map with
 * AudioCacheService.registerCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR. Every answer
 * carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("cloud.lornevia.quranabdullahaljuhani.extra.MERGE_AND_DELETE", false);
        // ERROR is the default answer, kept for a null or empty name and for a file that exists
        // but can't be read.
        String action = "cloud.lornevia.quranabdullahaljuhani.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cacheMap = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
                AudioCacheService.registerCacheMap(filename, cacheMap);
                action = "cloud.lornevia.quranabdullahaljuhani.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file answers FILE_NOT_FOUND rather than ERROR.
                action = "cloud.lornevia.quranabdullahaljuhani.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME", filename);
        // Only echoed back; this service takes no action on it.
        resultIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
