/*
 * Launcher screen that shows the titles of the podcast's playlist and opens the episode screen for
 * a tapped row, passing the row position as the track index. On start it shows the manager's
 * current playlist if that has tracks. Otherwise it asks the manager service to load the saved
 * file and waits for a broadcast. A not-loaded reply makes it build an empty playlist and ask the
 * service to expand it from the resource arrays and save it. A loaded or expanded reply fills the
 * list. The receiver listens only between onStart and onStop.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The podcast screen (launcher): lists the episodes of the podcast's playlist. The playlist comes
 * from the playlist manager: loaded from its file, or on the first run expanded from the resource
 * arrays and saved.
 */
public class Podcast23991 extends AppCompatActivity {
    /**
     * The same name goes to both the load intent and the expand-and-save intent, so a playlist
     * saved on the first run is the one loaded on later runs.
     */
    static final String PLAYLIST_FILENAME = "Podcast23991_playlist.dat";
    /**
     * Taken from the manager so the actions this screen sends and filters for are the ones the
     * manager uses.
     */
    private static final String ACTION_PREFIX = Podcast23991_PlaylistManager.getActionPrefix();
    /**
     * Each EXPAND extra key is this prefix plus a name, so the manager must read exactly these
     * strings.
     */
    private static final String EXTRA_PREFIX = "cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.";

    private ArrayAdapter<String> adapter;
    private LocalBroadcastManager broadcastManager;

    /**
     * Gets the three playlist broadcasts from the filter built in onStart; it runs on the main
     * thread, so it may touch the adapter.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The constant is compared first, so an intent with no action falls to the else branch
            // instead of throwing.
            if ((ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist (NOT_FOUND on the first run, or an unreadable file): make it
                expandPlaylist();
            }
            else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager has set the current playlist
                showPlaylist(Podcast23991_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * The autoplay intent of a download: AudioService plays the track from the playlist it holds
     * (the episode screen gives it the playlist before the download starts).
     */
    public static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The explicit AudioService component makes this intent reach only that service, whatever
        // the action string.
        Intent intent = new Intent("cloud.lornevia.quranabdullahaljuhani.audio.action.PLAY", null, context.getApplicationContext(), AudioService.class);
        intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.PLAYER_TYPE", 2);
        // Each distinct requestCode yields its own PendingIntent. Reusing a code makes
        // FLAG_UPDATE_CURRENT replace the earlier intent's extras, so two downloads sharing a code
        // would both play the later track index.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the whole activity so onStart and onStop register and unregister on the same
        // instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar over a list, made in code
        Toolbar toolbar = new Toolbar(ThemeUtils.wrapWithTheme(this, ThemeUtils.getThemeResource(this, R.attr.toolbar_theme)));
        TypedValue primaryColor = new TypedValue();
        // With resolveRefs set to true, a reference to a color resource is followed, so data ends
        // up holding the color value itself.
        getTheme().resolveAttribute(R.attr.colorPrimary, primaryColor, true);
        toolbar.setBackgroundColor(primaryColor.data);
        ListView listView = new ListView(this);
        // The framework id lets code look the list up with findViewById(android.R.id.list).
        listView.setId(android.R.id.list);
        // Starts empty; showPlaylist fills it once a playlist is available.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used as the track index directly, which holds because
                // showPlaylist adds titles in playlist order starting at index 0.
                startActivity(new Intent(Podcast23991.this, Podcast23991_Episode.class).putExtra("TRACK_INDEX", position));
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(toolbar);
        layout.addView(listView);
        setContentView(layout);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered before the load is started, so a reply the service broadcasts
        // soon after cannot arrive while nothing is listening.
        IntentFilter filter = new IntentFilter(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        Playlist playlist = Podcast23991_PlaylistManager.getCurrentPlaylist();
        // An empty playlist counts as no playlist, so an expand that has not finished yet causes
        // another load request here.
        if (playlist != null && playlist.size() > 0) {
            showPlaylist(playlist);
        }
        else {
            startService(Podcast23991_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Broadcasts sent while the screen is stopped are lost; the next onStart shows the current
        // playlist or asks for a load again.
        broadcastManager.unregisterReceiver(playlistReceiver);
    }

    /**
     * Makes the podcast's empty playlist current and has the manager fill it from the resource
     * arrays and save it.
     */
    private void expandPlaylist() {
        // Built with no tracks; the EXPAND request below asks the manager to fill it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast23991", "Podcast23991");
        builder.title = getString(R.string.Podcast23991_activity_title);
        Playlist playlist = builder.build();
        setOwner(playlist);
        // Made current before the service is started, so getCurrentPlaylist already returns this
        // playlist while the expand is running.
        Podcast23991_PlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent(ACTION_PREFIX + "action.EXPAND", null, this, Podcast23991_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Podcast23991_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Podcast23991_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Podcast23991_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Podcast23991_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // Saving after the expand means the next run's load finds the file and does not expand
        // again.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * The episode screen adopts a playlist of the audio service only when it names this class.
     */
    private static void setOwner(Playlist playlist) {
        // An owner that is already set is kept, so calling this each time a playlist is shown does
        // no harm.
        if (playlist.ownerClassName == null) {
            playlist.ownerClassName = Podcast23991.class.getName();
            playlist.ownerSimpleName = "Podcast23991";
        }
    }

    private void showPlaylist(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // EXPAND makes a new playlist that does not copy the owner
        setOwner(playlist);
        // Cleared first so a second broadcast, such as LOADED followed by EXPANDED, replaces the
        // rows instead of adding them again.
        adapter.clear();
        for (int i = 0; i < playlist.size(); i++) {
            adapter.add(playlist.getItem(i).title);
        }
    }
}
