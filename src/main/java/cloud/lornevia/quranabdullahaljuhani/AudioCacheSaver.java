/*
 * Persists a registered cache map on a worker thread. It looks the map up by file name, writes it
 * with AudioCacheMap.save and reports the outcome by local broadcast carrying FILENAME. Every
 * start goes through onStartCommand, which puts the service in the foreground before the intent
 * joins the queue, and AudioCacheUpdater reuses this class's notification builder.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCacheMap) to that file in
 * the app's files dir and answers SAVED, CANCELLED (no map is registered under that name) or ERROR.
 * It is started with startForegroundService, so each start shows a small notification; the
 * IntentService stops itself, and with it the notification, once its queue is empty.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Not the downloader's R.id.audio_download_notification: stopping this service must not take
     * AudioCacheService's notification with it.
     */
    static final int NOTIFICATION_ID = 0x5A7E;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache services started with startForegroundService, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // Every start posts this notification again, and setOnlyAlertOnce keeps the repeats from
        // alerting more than once.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android requires a service started with startForegroundService to call startForeground
        // promptly. That is why this happens on every start rather than in onHandleIntent, which
        // may wait behind earlier intents in the queue.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
        // ERROR stays the answer for a null or empty name and for a failed write.
        String action = "cloud.lornevia.quranabdullahaljuhani.AudioCacheSaver.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
            if (cacheMap == null) {
                // The name was dropped from the registry since the save was asked for.
                action = "cloud.lornevia.quranabdullahaljuhani.AudioCacheSaver.broadcast.CANCELLED";
            } else {
                try {
                    // save builds its JSON under the map's lock when it runs, so changes made
                    // while this request waited in the queue are included.
                    cacheMap.save(this, filename);
                    action = "cloud.lornevia.quranabdullahaljuhani.AudioCacheSaver.broadcast.SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
