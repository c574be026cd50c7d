/*
 * Robolectric tests of the launcher and episode screens working with real AudioService and
 * AudioCacheService instances. Because Robolectric's bindService makes no service itself, each
 * instance is created up front, and its binder is registered for the START intent the screens bind
 * with. Each test installs a current playlist first, then opens screens through show so closeAll
 * can stop them and release their receivers. Starts and broadcasts are driven through
 * Services.runStarted after each action. The download test serves real bytes from a local
 * HttpServer on the loopback address.
 */
package cloud.lornevia.quranabdullahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The episode screen, with real AudioService and AudioCacheService instances bound to it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    /**
     * Every test in this class shares the same application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Every screen opened by show is kept here so closeAll can stop it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The created service controllers, which closeAll destroys.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void bindServices() {
        // Robolectric's bindService makes no service: hand it these
        audio = register(AudioService.class, "cloud.lornevia.quranabdullahaljuhani.audio.action.START");
        cache = register(AudioCacheService.class, "cloud.lornevia.quranabdullahaljuhani.AudioCache.action.START");
    }

    @After
    public void closeAll() {
        // Their receivers stay registered with the LocalBroadcastManager singleton otherwise
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Resets the static cache registry and current playlist so the next test starts with
        // neither.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Podcast23991_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void tapOpensEpisode() throws Exception {
        // The real file URLs from the resources, so the screen's texts match the resource titles
        // and descriptions.
        Playlist playlist = usePlaylist(app.getResources().getStringArray(R.array.Podcast23991_files));
        // The duration is in seconds: 125 s is 2 minutes 5 seconds, which the screen shows as
        // "2:05".
        playlist.getItem(0).duration = 125;
        // Having a date is what makes date_text visible.
        playlist.getItem(0).date = "Tue, 15 Dec 2026 10:00:00 +0000";
        Podcast23991 launcher = show(Robolectric.buildActivity(Podcast23991.class));
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // The launcher starts the episode screen with the tapped position, here 0.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast23991_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("TRACK_INDEX", -1));

        Podcast23991_Episode episode = open(intent);
        assertEquals("Podcast", episode.getSupportActionBar().getTitle());
        assertEquals("Surah Al-Fatiha", text(episode, R.id.title_text));
        // Index 0 is shown counting from 1, out of the three resource files.
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertEquals("Recitation of Surah Al-Fatiha.", text(episode, R.id.description_text));
        assertEquals("2:05", text(episode, R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());

        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        // Up: back to the podcast screen
        shadowOf(episode).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast23991.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to the launcher already in the task instead of stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void playStreams() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.Podcast23991_files);
        usePlaylist(files);
        // Track 1 gets a known duration so its stream can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[1]), new ShadowMediaPlayer.MediaInfo(125000, 0));
        Podcast23991_Episode episode = open(episodeIntent(1));

        episode.findViewById(R.id.play).performClick();
        Services.runStarted(app, audio, cache);
        assertTrue(audio.isStreaming());
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void reopenedEpisodeResumesFromKeptPosition() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.Podcast23991_files);
        usePlaylist(files);
        for (String file : files) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
        // Play the first episode, drag its seekbar to 1:05, pause, back to the list
        Podcast23991_Episode episode = open(episodeIntent(0));
        episode.findViewById(R.id.play).performClick();
        Services.runStarted(app, audio, cache);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) to position 65000 ms, or 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        episode.findViewById(R.id.pause).performClick();
        // Removes the screen from the list as well, so closeAll does not close it a second time.
        closeLast();
        // Another episode plays
        open(episodeIntent(1)).findViewById(R.id.play).performClick();
        Services.runStarted(app, audio, cache);
        closeLast();

        episode = open(episodeIntent(0));
        seekBar = episode.findViewById(R.id.seekbar);
        // 200000 ms is 200 s, shown as "3:20"; the seekbar's range is counted in milliseconds.
        assertEquals("3:20", text(episode, R.id.time_total));
        assertEquals(200000, seekBar.getMax());
        // The position from the drag is kept even though another episode played in between.
        assertEquals(65000, seekBar.getProgress());
        episode.findViewById(R.id.play).performClick();
        Services.runStarted(app, audio, cache);
        assertEquals(0, audio.trackIndex);
        // Uses at least, not equality, because playback may already have moved past the resumed
        // position.
        assertTrue(audio.getPosition() >= 65000);
    }

    @Test
    public void downloadPlayDelete() throws Exception {
        // 64 × 1024 = 65536 zero bytes, compared with the downloaded file's length below.
        final byte[] audioBytes = new byte[64 * 1024];
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audioBytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audioBytes);
            }
        });
        server.start();
        try {
            // The query suffixes give three distinct URLs on the same server path.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/001.mp3";
            usePlaylist(new String[] { url, url + "?2", url + "?3" });
            // commit writes the mode at once, so the episode screen opened next reads
            // DOWNLOAD_AND_PLAY.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
            // Without a mounted external state, the cache would treat storage as unavailable.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Podcast23991_Episode episode = open(episodeIntent(0));

            // Download and play: the press downloads, then the autoplay intent plays the file
            episode.findViewById(R.id.play).performClick();
            // The local path is known as soon as the press is made, so media info can be
            // registered for it before playback opens it.
            File file = new File(cache.getLocalPath(url));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
            Services.runStarted(app, audio, cache);
            assertEquals(audioBytes.length, file.length());
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
            assertTrue(audio.isPlayingLocal());
            assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

            // Context menu (long press) Delete
            episode.findViewById(R.id.pause).performLongClick();
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < items.getCount(); i++) {
                // Matches the item by its label, so the test does not depend on the order of the
                // menu.
                if ("Delete".equals(items.getItemAtPosition(i).toString())) {
                    items.performItemClick(null, i, i);
                }
            }
            // Up to 200 rounds of 10 ms, or about 2 seconds, until the status text reads
            // "Deleted".
            for (int i = 0; i < 200 && !"Deleted".equals(text(episode, R.id.status_text)); i++) {
                Thread.sleep(10); // FileDeleteTask works off the main thread
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("Deleted", text(episode, R.id.status_text));
            assertFalse(file.exists());
            assertFalse(cache.hasLocalFile(url));
        } finally {
            // Stops the server even when an assertion fails, so its port and thread do not outlive
            // the test.
            server.stop(0);
        }
    }

    private <T extends Service> T register(Class<T> serviceClass, String action) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.add(controller);
        // Robolectric answers a bind with exactly this intent using the service's own binder, so
        // the screens reach these instances.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
            new ComponentName(app, serviceClass), controller.get().onBind(null));
        return controller.get();
    }

    private void closeLast() {
        // Stopping and destroying lets the screen release its receivers before the next screen
        // opens.
        screens.remove(screens.size() - 1).pause().stop().destroy();
    }

    private <T extends android.app.Activity> T show(ActivityController<T> controller) {
        screens.add(controller);
        // setup takes the activity through create, start and resume, so it is on screen when
        // returned.
        return controller.setup().get();
    }

    /**
     * The podcast's playlist with these file URLs, made current.
     */
    private Playlist usePlaylist(String[] files) {
        Resources res = app.getResources();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast23991", "Podcast23991");
        builder.title = res.getString(R.string.Podcast23991_activity_title);
        // Titles, descriptions and track types come from the resources; only the file URLs are
        // given by the test.
        Playlist playlist = builder.setTracks(files, res.getStringArray(R.array.Podcast23991_titles),
            res.getStringArray(R.array.Podcast23991_descriptions), res.getStringArray(R.array.Podcast23991_track_types)).build();
        Podcast23991_PlaylistManager.setCurrentPlaylist(playlist);
        return playlist;
    }

    private Intent episodeIntent(int track) {
        return new Intent(app, Podcast23991_Episode.class).putExtra("TRACK_INDEX", track);
    }

    private Podcast23991_Episode open(Intent intent) throws Exception {
        Podcast23991_Episode episode = show(Robolectric.buildActivity(Podcast23991_Episode.class, intent));
        // Runs the binds and starts that opening the screen caused, so the screen shows service
        // state before the test acts.
        Services.runStarted(app, audio, cache);
        return episode;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
