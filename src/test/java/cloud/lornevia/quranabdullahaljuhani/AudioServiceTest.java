/*
 * Robolectric tests that drive AudioService through its action intents, playing a two-track
 * playlist against ShadowMediaPlayer. setUp gives both stream URLs a known duration and records
 * the service's state, position, track and error broadcasts. Each test then checks the order of
 * states and the service getters. playFirstTrack must run first, because it hands the service the
 * playlist before the PLAY command reaches it. Advancing the main looper's clock stands in for
 * playback time, which is how track completion is reached.
 */
package cloud.lornevia.quranabdullahaljuhani;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by every action, extra and broadcast name used below.
     */
    private static final String P = "cloud.lornevia.quranabdullahaljuhani.";
    private static final String URL0 = "https://example.com/quran/001.mp3";
    private static final String URL1 = "https://example.com/quran/002.mp3";

    /**
     * Filled on the main looper, so it only changes during the idle calls.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application's LocalBroadcastManager, so every test sees the broadcasts
        // sent while its looper runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // What the device's decoder would find: two 60 s tracks, prepared at once
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL0), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL1), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        // The cache registry is static; the cached-item test registers a map here that would
        // otherwise leak into later tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private Intent action(String name) {
        return new Intent(P + "audio.action." + name, null, context, AudioService.class);
    }

    /** Starts the service on a two-track playlist with PLAY of the first track. */
    private AudioService playFirstTrack() {
        // Track type "download" is given to both tracks; PLAYER_TYPE 2 on the PLAY intent is what
        // the tests check the broadcasts against.
        playlist = new Playlist.PlaylistBuilder("podcast", "folder")
                .setTracks(new String[] {URL0, URL1}, new String[] {"One", "Two"}, new String[] {"", ""},
                        new String[] {"download", "download"})
                .build();
        Intent play = action("PLAY").putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYER_TYPE", 2).putExtra(P + "extra.SEEK_TO", 0);
        controller = Robolectric.buildService(AudioService.class, play).create();
        // Set before startCommand, because PLAY with TRACK_INDEX 0 reads the playlist the service
        // already holds.
        controller.get().setPlaylist(playlist);
        controller.startCommand(0, 1);
        // Runs prepare, start and the broadcasts they post; prepare finishes at once, so the track
        // is playing when this returns.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private void send(String name) {
        // Every later command reuses start id 2; these tests only need the intent to arrive.
        controller.withIntent(action(name)).startCommand(0, 2);
        shadowOf(getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playStreamsThenPausesSeeksAndStops() {
        AudioService service = playFirstTrack();
        // Only two states, because the shadow player prepares with no delay.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent playing = last("STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(URL0, ((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")).fileUrl);
        assertTrue(service.isPlaying() && service.isStreaming() && !service.isPlayingLocal());
        assertEquals(60000, service.getDuration());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.state);

        send("PAUSE");
        assertTrue(service.isPaused());
        // Calls the service directly instead of sending an intent; the POSITION_CHANGED broadcast
        // appears only after the looper idles.
        service.seekTo(30000);
        shadowOf(getMainLooper()).idle();
        Intent position = last("POSITION_CHANGED");
        assertEquals(URL0, position.getStringExtra(P + "extra.FILE"));
        assertEquals(30000, position.getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(30000, service.getPosition());

        send("STOP");
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states());
        assertFalse(service.isReady());
    }

    @Test
    public void completionMovesToNextTrackThenStops() {
        AudioService service = playFirstTrack();
        // 61 s runs past the 60000 ms track, so the shadow player's completion fires and the
        // service moves to index 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(1, service.trackIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(URL1, service.getCurrentItem().fileUrl);

        // Another 61 s ends the second and last track, and playback stops instead of wrapping
        // around.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void cachedItemPlaysFromItsLocalFile() throws IOException {
        File file = new File(context.getFilesDir(), "001.mp3");
        // An empty file is enough, because the shadow player reads only the media info registered
        // for the path.
        assertTrue(file.createNewFile());
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setLocalPath(URL0, file.getPath());
        map.setLoaded(URL0, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        // 45000 differs from the stream's 60000, so the duration shows which source was opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(45000, 0));

        AudioService service = playFirstTrack();
        assertTrue(service.isPlaying() && service.isPlayingLocal() && !service.isStreaming());
        assertEquals(45000, service.getDuration());
    }

    @Test
    public void failingDataSourceSendsErrorAndStops() {
        // setDataSource on the first URL now throws, so preparation never finishes.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL0), new IOException("unreachable"));
        AudioService service = playFirstTrack();
        // No Playing state: the failure moves straight from Preparing to Stopped.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertTrue(last("ERROR") != null);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }
}
