/*
 * Robolectric tests of AudioCacheService that create the service directly and then act as the
 * system would, handing every service intent the app starts to a single instance per class. A
 * static recorder collects the cache and downloader broadcasts so tests can wait for a particular
 * action and then inspect it. startCacheService clears the static map registry and must run before
 * each test body; stopServices destroys all instances and drops any leftover starts. Together
 * these two calls stand in for a process restart. The tests cover save and reload, merging another
 * cache file, deletes, eviction past maxEntries, and the error broadcasts.
 */
package cloud.lornevia.quranabdullahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cloud.lornevia.quranabdullahaljuhani.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download cache's persistence and deletes, with every service it starts run.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action and extra name used below.
     */
    static final String X = "cloud.lornevia.quranabdullahaljuhani.";
    static final String URI = "http://127.0.0.1/001.mp3";
    /**
     * Static because the static recorder adds to it. CopyOnWriteArrayList lets last() iterate
     * while a delivery appends, without a ConcurrentModificationException.
     */
    static final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * One controller per service class, so every intent for a class reaches the same instance, as
     * it would on a device.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
    private static final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Never reset, so every startCommand in the test run gets a start id that has not been used
     * before.
     */
    private static int startId;
    private AudioCacheService service;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A created AudioCacheService with storage mounted, an empty registry and its broadcasts recorded. */
    static AudioCacheService startCacheService() {
        // The storage checks read this shadowed state, so without it the cache would see no
        // writable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[] {"audio_cache.dat", "Podcast23991_cache.dat", "other.dat"}) {
            // The registry is static; registering null drops any map a previous test left behind.
            AudioCacheService.registerCacheMap(name, null);
        }
        // Cleared so last() cannot find a broadcast from an earlier test or from before a
        // simulated restart.
        received.clear();
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(X + "FileDownloader.broadcast.ERROR");
        for (String action : new String[] {"SAVED", "LOADED", "DELETED", "ERROR", "DOWNLOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first means repeated calls, as in the restart test, still leave exactly
        // one registration.
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(recorder);
        LocalBroadcastManager.getInstance(app()).registerReceiver(recorder, filter);
        // Only created, not started. Putting it in controllers makes runUntil deliver
        // AudioCacheService intents to this instance instead of building a new one.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.put(AudioCacheService.class, controller);
        return controller.get();
    }

    /** Destroys every service made, and drops the intents they start on the way. */
    static void stopServices() {
        for (ServiceController<? extends Service> controller : controllers.values()) {
            controller.destroy();
        }
        controllers.clear();
        // Drains the queue of started-service intents so a later runUntil cannot deliver stale
        // ones to new instances.
        while (shadowOf(app()).getNextStartedService() != null) {
            // Dropped
        }
    }

    /** The service uses a map registered under the app's cache file name, so nothing is loaded. */
    static AudioCacheMap useMap(AudioCacheService service, int maxEntries) {
        // maxEntries sets how many entries the map keeps; the eviction test uses 1.
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        // Registered before setCurrentFile, so the service finds this map under the name instead
        // of reading the file.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        service.setCurrentFile("audio_cache.dat");
        return map;
    }

    /**
     * Delivers each service intent the app starts to one instance per service, as the system
     * would, and lets the broadcasts arrive, until done.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep each, so about 10 seconds pass before the test
        // fails.
        for (int i = 0; i < 1000; i++) {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                // The raw Class taken from the component name is what needs the unchecked and
                // rawtypes suppression.
                Class cls = Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = controllers.get(cls);
                if (controller == null) {
                    // The first intent for a class not seen before builds and creates its
                    // instance; later intents reuse it.
                    controller = Robolectric.buildService(cls, intent).create();
                    controllers.put(cls, controller);
                }
                // Each delivery uses a new start id, as the system would give.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // Runs the queued main-looper tasks, which is where local broadcasts and posted
            // callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // Gives background threads, such as file deletes, time to finish before the next
            // round.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The last recorded broadcast with that action, or null. */
    static Intent last(String action) {
        Intent result = null;
        // Every match overwrites result, so the latest broadcast with the action wins.
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                result = intent;
            }
        }
        return result;
    }

    private static File cachedFile(AudioCacheMap map, String uri) throws Exception {
        // The map decides the path, so the file sits where the service would put a download.
        File file = new File(map.createLocalPath(uri));
        // The cache directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        // Recording the path and marking it loaded is what makes the entry count as a local file
        // for hasLocalFile and the deletes.
        map.setLocalPath(uri, file.getPath());
        map.setLoaded(uri, true);
        return file;
    }

    @Before
    public void setUp() {
        service = startCacheService();
    }

    @After
    public void tearDown() {
        stopServices();
    }

    @Test
    public void savedCacheIsLoadedByAFreshInstance() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        service.setProgress(URI, 1234);
        service.setStatus(URI, CacheState.PAUSED);
        AudioCacheService.requestSaveCache(app(), null);
        // The save happens in a service started by the request, so the test waits for SAVED before
        // checking the file.
        runUntil(() -> last(X + "AudioCache.broadcast.SAVED") != null);
        assertTrue(app().getFileStreamPath("audio_cache.dat").exists());

        // A new process: no registered map, a new service instance.
        stopServices();
        AudioCacheService fresh = startCacheService();
        fresh.setCurrentFile("audio_cache.dat");
        // With no map registered, setting the file makes the new instance read it; LOADED marks
        // the end of that read.
        runUntil(() -> last(X + "AudioCache.broadcast.LOADED") != null);
        assertEquals(1234, fresh.getProgress(URI));
        assertEquals(CacheState.PAUSED, fresh.getStatus(URI));
    }

    @Test
    public void mergeCacheFileTakesItsEntriesAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgress(URI, 4321);
        // Written under a second cache name so the service can merge it into its own map.
        old.save(app(), "Podcast23991_cache.dat");
        useMap(service, 10);
        service.mergeCacheFile("Podcast23991_cache.dat");
        // The file disappearing is the sign that the merge has finished.
        runUntil(() -> !app().getFileStreamPath("Podcast23991_cache.dat").exists());
        assertEquals(4321, service.getProgress(URI));

        // With the file gone, a second merge must not start any service.
        service.mergeCacheFile("Podcast23991_cache.dat");
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void deleteCachedFileDeletesTheDownload() throws Exception {
        File file = cachedFile(useMap(service, 10), URI);
        // True means the delete was accepted; the file itself is removed later, and DELETED
        // reports it.
        assertTrue(service.deleteCachedFile(URI));
        runUntil(() -> last(X + "AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.hasLocalFile(URI));
    }

    @Test
    public void theEldestEntryPastMaxEntriesLosesItsFile() throws Exception {
        // With maxEntries 1, adding the second entry below pushes out the first.
        AudioCacheMap map = useMap(service, 1);
        File eldest = cachedFile(map, URI);
        File newest = cachedFile(map, URI + "?2");
        // The eviction deletes the eldest entry's file and broadcasts DELETED like an explicit
        // delete.
        runUntil(() -> last(X + "AudioCache.broadcast.DELETED") != null);
        assertFalse(eldest.exists());
        assertTrue(newest.exists());
        // The evicted entry is gone from the map, not only its file.
        assertFalse(service.hasFile(URI));
    }

    @Test
    public void loadingAMissingFileBroadcastsError() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        // No audio_cache.dat was saved in this test, so the load must fail with ERROR.
        runUntil(() -> last(X + "AudioCache.broadcast.ERROR") != null);
        assertNull(last(X + "AudioCache.broadcast.LOADED"));
    }

    @Test
    public void aDeleteThatFailsBroadcastsErrorForTheUri() throws Exception {
        File file = cachedFile(useMap(service, 10), URI);
        // A directory that is not empty can't be deleted.
        file.delete();
        new File(file, "inside").mkdirs();
        service.deleteCachedFile(URI);
        runUntil(() -> last(X + "AudioCache.broadcast.ERROR") != null);
        Intent error = last(X + "AudioCache.broadcast.ERROR");
        // The error names the URI whose delete failed and carries a message that is not empty.
        assertEquals(URI, error.getStringExtra(X + "extra.FROM_URI"));
        assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").length() > 0);
        // A failed delete leaves the entry still pointing at its local path.
        assertTrue(service.hasLocalFile(URI));
    }
}
