/*
 * Drives Podcast23991_PlaylistManager one intent at a time through Robolectric's IntentService
 * controller and records, in order, every local broadcast it sends. handle runs the intent on this
 * thread and then idles the main looper, which is where LocalBroadcastManager delivers. lastAction
 * and lastStatus read the newest broadcast. Expanding needs a current playlist set first, so
 * expandIntent builds one. Load tests that need a file on disk first expand and save one.
 */
package cloud.lornevia.quranabdullahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names include the Podcast23991 segment, while extra names do not, so the two prefixes
     * differ.
     */
    private static final String PREFIX = "cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.";
    private static final String EXTRA = "cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.";
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears the static playlist left by an earlier test.
        Podcast23991_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An IntentFilter rejects an intent that has a category the filter lacks, so this lets
        // broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * handleIntent calls onHandleIntent on the test thread. The broadcasts it sends are only
     * posted, so the main looper must be idled before they reach the list.
     */
    private IntentServiceController<Podcast23991_PlaylistManager> handle(Intent intent) {
        IntentServiceController<Podcast23991_PlaylistManager> controller =
                Robolectric.buildIntentService(Podcast23991_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private String lastAction() {
        // Throws if no broadcast arrived, because the index is then -1.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring((PREFIX + "broadcast.").length());
    }

    private String lastStatus() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private Intent expandIntent(String filename) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast23991", "Podcast23991");
        builder.title = "Podcast";
        // Expanding works on the current playlist, so one titled "Podcast" is set first. The load
        // test later finds that title read back from the file.
        Podcast23991_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Podcast23991_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast23991_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast23991_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast23991_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast23991_track_types);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void expandAndSave(String filename) {
        handle(expandIntent(filename));
    }

    @Test
    public void expandSavesThePlaylistAndALaterLoadReadsItBack() {
        String[] titles = context.getResources().getStringArray(R.array.Podcast23991_titles);
        expandAndSave("playlist.dat");
        // The first broadcast is EXPANDED and the last is SAVED, which shows that the expand
        // finishes before the save.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring((PREFIX + "broadcast.").length()));
        assertEquals("PLAYLIST_SAVED", lastAction());
        assertEquals(PlaylistStatus.SAVED, Podcast23991_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Clearing the playlist first means the load can only get its items from the file.
        Podcast23991_PlaylistManager.setCurrentPlaylist(null);
        handle(Podcast23991_PlaylistManager.createLoadIntent(context, "playlist.dat"));
        assertEquals("PLAYLIST_LOADED", lastAction());
        assertEquals(PlaylistStatus.FRESH, Podcast23991_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Podcast23991_PlaylistManager.getCurrentPlaylist();
        assertEquals("Podcast", loaded.title);
        assertEquals(titles.length, loaded.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], loaded.getItem(i).title);
            assertEquals(context.getResources().getStringArray(R.array.Podcast23991_files)[i], loaded.getItem(i).fileUrl);
        }
        assertEquals(true, loaded.getItem(0).isDownloadable());
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        handle(Podcast23991_PlaylistManager.createLoadIntent(context, "missing.dat"));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", lastStatus());
        assertNull(Podcast23991_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
        expandAndSave("old.dat");
        // After a 20 ms sleep, the file is surely older than the 5 ms maximum age.
        Thread.sleep(20);
        Intent intent = Podcast23991_PlaylistManager.createLoadIntent(context, "old.dat");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        handle(intent);
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", lastStatus());
    }

    @Test
    public void anEmptyFilenameOrUnreadableContentIsAnErrorLoading() throws Exception {
        // An empty name ends in the ERROR action, while unreadable content ends in
        // PLAYLIST_NOT_LOADED. Both carry the status ERROR_LOADING.
        handle(Podcast23991_PlaylistManager.createLoadIntent(context, ""));
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_LOADING", lastStatus());

        try (FileOutputStream out = context.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(Podcast23991_PlaylistManager.createLoadIntent(context, "broken.dat"));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void cancelThroughOnStartCommandCancelsTheLoadOrExpand() {
        // Saves a good file first, so the load would succeed if the cancel were not seen.
        expandAndSave("cancel.dat");
        String[] expected = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        Intent[] intents = {Podcast23991_PlaylistManager.createLoadIntent(context, "cancel.dat"), expandIntent("cancel.dat")};
        for (int i = 0; i < intents.length; i++) {
            IntentServiceController<Podcast23991_PlaylistManager> controller =
                    Robolectric.buildIntentService(Podcast23991_PlaylistManager.class, intents[i]).create();
            // The CANCEL intent goes through onStartCommand before handleIntent runs the queued
            // load or expand. Each is expected to end with ERROR and its own CANCELLED status.
            controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Podcast23991_PlaylistManager.class), 0, 1);
            controller.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("ERROR", lastAction());
            assertEquals(expected[i], lastStatus());
        }
    }
}
