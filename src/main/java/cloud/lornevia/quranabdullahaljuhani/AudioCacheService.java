/*
 * Keeps a cache that maps remote audio URIs to local files, starts their downloads, and has
 * separate loader, saver and updater services read and write the cache files, talking to all of
 * them through local broadcasts. Requests arrive as start intents in onStartCommand or as direct
 * calls through the binder, and most end in downloadFile, which marks the entry QUEUED, shows a
 * foreground notification and starts FileDownloader. The four inner receivers take the results
 * back, update the current map's status, and broadcast AudioCache events. When the count of active
 * downloads drops to zero, they save the map and leave the foreground. Instance state (cacheMap,
 * currentFile, pendingDownloads, activeDownloads, savingFile, loadingFile) is shared by all
 * receivers, while the static cacheMaps registry passes maps between instances and other
 * components by cache file name.
 */
package cloud.lornevia.quranabdullahaljuhani;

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

import cloud.lornevia.quranabdullahaljuhani.AudioCacheMap.FileDeleteListener;
import cloud.lornevia.quranabdullahaljuhani.CacheItem.CacheState;
import cloud.lornevia.quranabdullahaljuhani.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Assigned in onCreate; every broadcast method sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The four receivers are null until onCreate registers them and again after onDestroy; the
     * null checks in onCreate keep each from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose entries cacheMap holds. Empty means none has been chosen yet,
     * which setCurrentFile treats as the first switch and merges the existing entries in.
     */
    private String currentFile = "";
    /**
     * Name of a cache file to load once the running save finishes; the saver receiver starts it on
     * SAVED, CANCELLED or ERROR, and loadFile and the loader receiver clear it when that name is
     * loaded.
     */
    private String queuedFile = "";

    /**
     * Extra listener that statusChangeListener notifies after its own broadcast, only when not
     * null.
     */
    private StatusListener statusListener;

    /**
     * Incremented once per shown download notification and decremented once per finished,
     * cancelled or failed download that this instance counted. It is clamped at zero, and reaching
     * zero saves the cache and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are under way. Created lazily and set back to null when emptied, so
     * every reader goes through isPending or a null check.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;

    /**
     * Attached to every map this service adopts, it turns a deletion result into a DELETED
     * broadcast on success or an ERROR broadcast with a message on failure.
     */
    private FileDeleteListener deleteListener = new FileDeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // NOTE: Must be initialized AFTER deleteListener
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached to the current map. Each status change stamps lastChangeTime so hasUnsavedChanges
     * turns true, broadcasts STATUS_CHANGE, and then forwards to statusListener.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Name of the cache file a save was started for, or empty. While set, startSaver skips a
     * second save of the same name; only a saver result carrying this name clears it. Example:
     * saving "a" twice in a row starts one saver until SAVED arrives.
     */
    private String savingFile;
    /**
     * Name of the cache file a plain load was started for, or empty; loadFile skips a repeated
     * load of this name until a loader result clears it.
     */
    private String loadingFile;

    /**
     * Wall-clock milliseconds. lastSaveTime is stamped when a SAVED result arrives, not when the
     * save starts. Example: change at 1000 and last SAVED at 900 means unsaved changes.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Capacity handed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static registry of maps keyed by cache file name, shared across service instances and with
     * any caller of findCacheMap or registerCacheMap. It stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * SharedPreferences file that holds the "notfound_" flags per cache file name.
     */
    private static final String PREFERENCES_KEY = "AudioCacheService";

    /**
     * Built once and reused, so progress updates change the same builder the foreground
     * notification came from.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each call adds one to activeDownloads, and each download result handler takes exactly one
     * away. Reusing the same id replaces the notification instead of adding a second one.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance, the service saves directly, but only if there are unsaved changes.
     * Otherwise a SAVE_CACHE start intent with ONLY_IF_CHANGED and no FILENAME is sent, so
     * onStartCommand falls back to currentFile. A newly created instance has both timestamps at
     * zero and an empty currentFile, so such a request saves nothing.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveCurrentCache();
        } else {
            Intent intent = new Intent("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * A null or empty name is ignored; a null map removes the entry for the name. The concurrent
     * map allows lookups from other threads.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and when the flag was never written.
     */
    private static boolean checkNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * apply() writes in the background, but the preferences object returns the new value to
     * readers at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, and the map is published in the static registry just
     * before it is sent. ContextCompat starts it as a foreground service on API 26 and later,
     * which obliges the started service to call startForeground soon.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map for the name, an empty map takes over at once and a load of that file
     * is started. The loaded entries arrive later, when the LOADED broadcast calls back into this
     * method with mergePrevious true. With a registered map, it is adopted; if mergePrevious is
     * set, entries of the previous map are merged in first. currentFile changes in both cases.
     */
    private void switchCache(String filename, boolean mergePrevious) {
        AudioCacheMap newCacheMap = findCacheMap(filename);
        if (newCacheMap == null) {
            // The previous map's entries are not carried into this empty map; the later LOADED
            // callback passes mergePrevious true to fold them into the loaded one.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // Without this, status changes on the new map would not be broadcast or stamped as
            // changes.
            cacheMap.statusListener = statusChangeListener;
            // Registered before the load starts, so findCacheMap for this name returns a map even
            // while loading.
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // A map from the registry may carry another instance's listeners, or none, because
            // onDestroy clears them; reattaching routes its events to this instance.
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusChangeListener;
            if (mergePrevious) {
                // Merge the entries of the previous map into the new one
                if (cacheMap != null && newCacheMap != cacheMap) {
                    newCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        currentFile = filename;
    }

    /**
     * Returns null for a null or empty name and before anything is registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
             if (cacheMaps != null) {
                result = cacheMaps.get(filename);
             }
        }
        return result;
    }

    /**
     * Does nothing unless a change came after the last SAVED result. An empty currentFile makes
     * startSaver ignore the call.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id must match the one created in onCreate, or on API 26 and later the
     * notification cannot be posted.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String contentTitle = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(contentTitle)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves without checking timestamps; only a save of the same name already in progress stops
     * it.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * ArraySet holds each URI once, so adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public final int getProgress(String fromUri) {
        // Returns -1 once the map is gone after onDestroy.
        return cacheMap != null ? cacheMap.getProgress(fromUri) : -1;
    }

    /**
     * This setter and the two below delegate to the current map and do nothing when there is none;
     * any status change they cause reaches statusChangeListener.
     */
    public final void setProgress(String fromUri, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, value);
        }
    }

    public final void updateProgress(String fromUri, int value, CacheState status) {
        if (cacheMap != null) {
            cacheMap.updateProgress(fromUri, value, status);
        }
    }

    public final void setStatus(String fromUri, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * The status travels as its enum name, so receivers must turn the string back into a
     * CacheState.
     */
    private void broadcastStatusChange(String fromUri, CacheState status) {
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.STATUS_CHANGE");
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangeIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.STATUS", status.name());
        statusChangeIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    /**
     * Carries the source URI and the local path, both of which may be null if the caller passes
     * null.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Never overwrites and sends no PendingIntent, so autoplay relies only on the flag travelling
     * with the download.
     */
    public final boolean downloadAutoplay(String fromUri, boolean autoplay) {
        return downloadFile(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, when a download was started, or when the file
     * is already cached. It returns false for a null or empty URI, with no map, or when storage is
     * unavailable.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean result = false;
        // An early return for a pending URI keeps it to one notification and one activeDownloads
        // count per URI.
        if (isPending(fromUri)) {
            result = true;
        } else {
            String contentText = "";
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // A download starts when overwrite is set, when the map has no local file for the
                // URI, or when the recorded path is missing on disk. Example: an entry pointing at
                // a deleted file fails exists() and is fetched again.
                if (overwrite || !cacheMap.hasLocalFile(fromUri) || !new File(cacheMap.getLocalPath(fromUri)).exists()) {
                    if (StorageUtils.isStorageAvailable()) {
                        // Shown only for a download that starts, whose result handler takes it
                        // down again.
                        showForegroundNotification(getNotificationBuilder()
                                .setContentText(contentText)
                                .build());
                        // QUEUED goes through statusChangeListener, so a STATUS_CHANGE broadcast
                        // goes out before the downloader even starts.
                        cacheMap.setStatus(fromUri, CacheState.QUEUED);
                        // Creates the cache directory if absent; the boolean result is not
                        // checked.
                        new File(cacheMap.getDirectory()).mkdirs();
                        // A new path is created and stored first, so the TO_PATH extra below reads
                        // back exactly the stored value.
                        String localPath = cacheMap.createLocalPath(fromUri);
                        cacheMap.setLocalPath(fromUri, localPath);
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
                        downloadIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY", autoplay);
                        // The downloader sends this name back with its results, which lets
                        // FileDownloaderReceiver tell whether a result belongs to the current map.
                        downloadIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloadIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingIntent != null) {
                            downloadIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY_INTENT", pendingIntent);
                        }
                        downloadIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.OVERWRITE", false);
                        ArrayList<String> unacceptables = new ArrayList<>();
                        unacceptables.add("text/html");
                        downloadIntent.putStringArrayListExtra("cloud.lornevia.quranabdullahaljuhani.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                        startService(downloadIntent);
                        // Marked pending only after the start succeeds, so later calls for the
                        // same URI return early.
                        addPendingDownload(fromUri);
                        result = true;
                    }
                } else {
                    // Cached case: sets the status to READY and broadcasts ALREADY_IN_CACHE, with
                    // no notification and no change to the counters.
                    String localPath = cacheMap.getLocalPath(fromUri);
                    cacheMap.setStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, localPath);
                    result = true;
                }
            }
        }
        return result;
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", fromUri);
        alreadyInCacheIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        // Returns NONE once the map is gone.
        return cacheMap != null ? cacheMap.getStatus(fromUri) : CacheState.NONE;
    }

    /**
     * Returns an empty string once the map is gone.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    public final void setLoaded(String fromUri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setLoaded(fromUri, value);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the receivers below are registered and before any broadcast can be sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance means no sound, and secret
        // visibility hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = "audio_cache";
            String notificationChannelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // NOTE: Use previous AudioCacheMap instance if it was not purged
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The field initializer cannot attach statusChangeListener, so it is attached here;
        // without it, status changes would go unbroadcast and unstamped.
        cacheMap.statusListener = statusChangeListener;
        if (downloaderReceiver == null) {
            // One receiver covers all five FileDownloader result actions.
            IntentFilter downloaderIntentFilter = new IntentFilter("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("cloud.lornevia.quranabdullahaljuhani.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Cleared on registration so a stale name cannot block the first save of this
                // instance.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("cloud.lornevia.quranabdullahaljuhani.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Cleared on registration so a stale name cannot block the first load of this
                // instance.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Results from AudioCacheUpdater, which records downloads that belong to a cache file
            // other than the current one.
            IntentFilter updaterIntentFilter = new IntentFilter("cloud.lornevia.quranabdullahaljuhani.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START does nothing beyond creating the service; other actions are dispatched below, and
        // unknown actions are ignored.
        String action = intent.getAction();
        if (!action.equals("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.START")) {
            if (action.equals("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFile. If both are empty,
                // startSaver ignores the request.
                if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                    filename = currentFile;
                }
                // ONLY_IF_CHANGED defaults to false, so an intent without it always saves; with it
                // set, the save happens only when changes came after the last SAVED result.
                if (!intent.getBooleanExtra("cloud.lornevia.quranabdullahaljuhani.extra.ONLY_IF_CHANGED", false) ||
                        hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                    filename = currentFile;
                }
                // loadFile ignores an empty name and a name that is already loading.
                loadFile(filename);
            } else if (action.equals("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.SET_ITEM")) {
                // Nothing to do for this action
            } else if (action.equals("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("cloud.lornevia.quranabdullahaljuhani.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY", false);
                PendingIntent pendingIntent = intent.getParcelableExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY_INTENT");
                // Takes the same path as bound callers, including the early return for pending
                // URIs.
                downloadFile(fromUri, overwrite, autoplay, pendingIntent);
            } else if (action.equals("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    final boolean isPending(String fromUri) {
        // False when no downloads are pending or the URI is null.
        return pendingDownloads != null ? fromUri != null ? pendingDownloads.contains(fromUri) : false : false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL request. Status, the pending set and the
     * counter change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("cloud.lornevia.quranabdullahaljuhani.FileDownloader.action.CANCEL",
                        null, this.getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUDIO_CACHE_FILENAME", currentFile);
                this.startService(downloadIntent);
            }
        }
    }

    /**
     * Returns true whenever storage is available and the map has a local file entry for the URI.
     * The file is deleted in the background and the result comes later as DELETED or ERROR. An
     * empty path does nothing yet still returns true.
     */
    public final boolean deleteCachedFile(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (StorageUtils.isStorageAvailable()) {
                    if (cacheMap.hasLocalFile(fromUri)) {
                        final String path = cacheMap.getLocalPath(fromUri);
                        if (path != null && path.length() > 0) {
                            final File file = new File(path);
                            if (file.exists()) {
                                // The callback's onMergeDone receives the deletion result for this
                                // path.
                                new FileDeleteTask(new FileDeleteCallback() {
                                    @Override
                                    public void onMergeDone(boolean result) {
                                        if (result) {
                                            // The entry stays in the map but is marked not loaded
                                            // and READY, so a later downloadFile fetches it again.
                                            cacheMap.setLoaded(fromUri, false);
                                            cacheMap.setStatus(fromUri, CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri,
                                                    getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // The file is already gone, so the entry is reset at once and no
                                // DELETED broadcast is sent.
                                cacheMap.setLoaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheState.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public final CacheItem getCacheItem(String fromUri) {
        // Returns a new empty item when there is no map.
        return cacheMap != null ? cacheMap.getCacheItem(fromUri) : CacheItem.newInstance();
    }

    public final boolean hasFile(String fromUri) {
        return cacheMap != null ? cacheMap.hasFile(fromUri) : false;
    }

    public final boolean hasLocalFile(String fromUri) {
        return cacheMap != null ? cacheMap.hasLocalFile(fromUri) : false;
    }

    public final String getLocalPath(String fromUri) {
        return cacheMap != null ? cacheMap.getLocalPath(fromUri) : "";
    }

    public final String getFileKey(String fromUri) {
        return cacheMap != null ? cacheMap.getFileKey(fromUri) : "";
    }

    /**
     * Tells listeners that the named cache file's entries are now in the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Skips a name flagged not found and the current file. Otherwise the loader starts with
     * MERGE_AND_DELETE, and AudioCacheLoaderReceiver then folds the current map into the loaded
     * one and deletes the file.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = checkNotFound(this, filename);
            if (!notFound) {
                if (!filename.equals(currentFile)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME", filename);
                    loaderIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Example: with current "a", switching to "b" registers the current map under "a", saves "a",
     * then switches to "b" without merging, loading "b" if it is not registered. With no current
     * file yet, the switch merges so entries gathered before a file was chosen are kept.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Publishing the map under the old name keeps it reachable through findCacheMap
                // after cacheMap moves on.
                registerCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchCache(filename, false);
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            // A result carries the cache file name that was current when its download started.
            // Results for another file are still handled when the current map has the URI.
            String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFile);

            // This check stands apart from the else-if chain below, but the actions exclude each
            // other, so only one branch runs.
            if ("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasFile(fromUri)) {
                        String path = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                        // Also covers downloads this instance learns of only through this
                        // broadcast.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasFile(fromUri)) {
                        String path = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH");
                        // Marks the entry as loaded before the DOWNLOADED status, so listeners
                        // reacting to the status see it loaded.
                        cacheMap.setLoaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent travels with the download extras; if it has been
                            // cancelled, the exception is swallowed and nothing plays.
                            PendingIntent pendingIntent = intent.getParcelableExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Computed before the removal below, since isPending would be false
                        // afterwards.
                        boolean active = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // Example: two downloads give a count of 2. The first result leaves 1 and
                        // the notification stays. The second reaches 0, saves the cache and
                        // removes the notification with stopForeground(true).
                        if (active) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was started for another cache file, so AudioCacheUpdater gets
                    // all original extras plus KEY and PATH to record it there. Its SAVED result
                    // comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updaterIntent = new Intent("cloud.lornevia.quranabdullahaljuhani.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.KEY", fromUri);
                                    updaterIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasFile(fromUri)) {
                        long progressBytes = intent.getLongExtra("cloud.lornevia.quranabdullahaljuhani.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("cloud.lornevia.quranabdullahaljuhani.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH");
                        // Example: "/data/cache/abc.mp3" has its last '/' at index 11, so the text
                        // becomes "abc.mp3". When there is no '/', a backslash is tried. With
                        // neither, the whole path is shown.
                        String contentText = "";
                        if (toPath != null) {
                            // Show only the file name part of the path
                            contentText = toPath;
                            int slash = contentText.lastIndexOf('/');
                            if (slash < 0) {
                                slash = contentText.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                ++slash;
                                contentText = contentText.substring(slash);
                            }
                        }
                        // Missing byte extras default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posting with the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasFile(fromUri)) {
                        // Only the status changes here; apart from STATUS_CHANGE, no dedicated
                        // broadcast is sent.
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Releases this download's share of the count, as in the DOWNLOADED
                            // branch.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasFile(fromUri)) {
                        // An error with a message sends ERROR with URI and message; one without a
                        // message sends the generic ERROR.
                        cacheMap.setStatus(fromUri, CacheState.ERROR);
                        String message = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Releases this download's share of the count, as in the DOWNLOADED
                            // branch.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no URI or message; it uses the same action as
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent when the downloader reports it has begun, after the status is set to DOWNLOADING.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Carries a cache file name, not a URI; used for cancelled saves and loads.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Same action as broadcastError, but with the message and source URI as extras.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Results are accepted only for the name in savingFile, and others are ignored. Only SAVED
     * stamps lastSaveTime, so after CANCELLED or ERROR the changes still count as unsaved and a
     * later saveCurrentCache retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranabdullahaljuhani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Cleared before the queued load starts, so the next save of any name is free
                    // to start.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    // Cleared before the queued load starts, so the next save of any name is free
                    // to start.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("cloud.lornevia.quranabdullahaljuhani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    // Cleared before the queued load starts, so the next save of any name is free
                    // to start.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Carries the name of the cache file whose save finished.
     */
    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED result either comes from mergeCacheFile, with MERGE_AND_DELETE set, or from
            // a plain loadFile.
            if ("cloud.lornevia.quranabdullahaljuhani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("cloud.lornevia.quranabdullahaljuhani.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename.length() > 0) {
                            if (!filename.equals(currentFile)) {
                                // The loaded entries are looked up in the registry under the
                                // merged file's name; nothing happens if none is registered.
                                AudioCacheMap mergeMap = findCacheMap(filename);
                                if (mergeMap != null) {
                                    mergeMap.deleteListener = deleteListener;
                                    mergeMap.statusListener = statusChangeListener;
                                    // The current map's entries go into the loaded map, which then
                                    // replaces the current map and is registered under
                                    // currentFile.
                                    if (mergeMap != cacheMap && cacheMap != null) {
                                        mergeMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = mergeMap;
                                    registerCacheMap(currentFile, cacheMap);
                                    // getFileStreamPath names a file in the app's private files
                                    // directory; that source file is deleted in the background
                                    // once merged.
                                    File cacheFile = getFileStreamPath(filename);
                                    final String path = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        new FileDeleteTask(new FileDeleteCallback() {
                                            @Override
                                            public void onMergeDone(boolean result) {
                                                // Do nothing
                                            }
                                        }).execute(path);
                                    }
                                    // The flag makes mergeCacheFile skip this name from now on,
                                    // and removing it from the registry drops the map under its
                                    // old name.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    // Stamped so the merged map counts as unsaved and is written
                                    // under currentFile by the next saveCurrentCache.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // A plain load result is used only while its file is still current;
                        // otherwise it is dropped.
                        if (filename.equals(currentFile)) {
                            // With mergePrevious true, the loaded map from the registry is adopted
                            // and the entries of the map used during loading are merged into it.
                            switchCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // Mark the cache as changed so that it gets saved
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("cloud.lornevia.quranabdullahaljuhani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("cloud.lornevia.quranabdullahaljuhani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            	// For a merge, the file is flagged so later merges skip it. For a plain load of
            	// the file in progress, a generic ERROR goes out and loadingFile clears.
            	String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cloud.lornevia.quranabdullahaljuhani.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("cloud.lornevia.quranabdullahaljuhani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cloud.lornevia.quranabdullahaljuhani.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are ignored; only a plain load of the file in progress
                // reports ERROR.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Ignores a null or empty name and a name already loading. loadingFile is set before the
     * loader starts, and a matching queuedFile is cleared because its load is now under way.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loaderIntent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. Only
     * pending URIs release a share of activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranabdullahaljuhani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.KEY");
                boolean hasFile = fromUri != null && fromUri.length() > 0;
                if (hasFile) {
                    String path = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // When isPending is true, pendingDownloads is known to be non-null for the
                    // removal below.
                    boolean active = isPending(fromUri);
                    if (active) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending here, so only DOWNLOADED is broadcast and the counter stays
                        // as it is.
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.KEY");
                boolean hasFile = fromUri != null && fromUri.length() > 0;
                if (hasFile) {
                    // No status change and no broadcast here; only a pending URI's count share is
                    // released.
                    boolean pending = isPending(fromUri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("cloud.lornevia.quranabdullahaljuhani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.KEY");
                boolean hasFile = fromUri != null && fromUri.length() > 0;
                if (hasFile) {
                    // No status change and no broadcast here; only a pending URI's count share is
                    // released.
                    boolean pending = isPending(fromUri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Unregister local broadcast receivers
        if (downloaderReceiver != null) {
            // Unregistering first means no result broadcast reaches this instance while it shuts
            // down.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile lets the final saveCurrentCache below start even if an earlier
            // save is still in flight.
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

        // Runs only when changes came after the last SAVED result. Its own result arrives after
        // the receivers are gone.
        saveCurrentCache();

        if (cacheMap != null) {
            // The map may stay in the static registry and be adopted by another instance, so this
            // instance's listeners are detached; switchCache reattaches new ones.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With the map gone, the delegating getters return their defaults and the setters do
        // nothing.
        cacheMap = null;
        super.onDestroy();
    }

}
