/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, rewind, download,
 * cancel or delete it. In onStart it takes the playlist from Podcast23991_PlaylistManager, shows
 * the track, binds AudioService and AudioCacheService, and registers three local broadcast
 * receivers; onStop undoes each of these steps. The shared state is playlist and trackIndex, which
 * pick the shown episode, plus the two service references, which stay null until their connection
 * callbacks run and which every handler checks. A broadcast changes the screen only when its URI
 * matches getCurrentFileUrl(), and player type 2 marks this screen's use of AudioService.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cloud.lornevia.quranabdullahaljuhani.AudioService.PlayerState;
import cloud.lornevia.quranabdullahaljuhani.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode; isDetailActivity returns true, and the toolbar, ads and
 * parent navigation hooks are overridden further down.
 */
public class Podcast23991_Episode
    extends AndromoActivity
{
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Request codes for context menu items
    private static final int CM_DOWNLOAD_AND_AUTOPLAY_REQUEST = 11;
    /**
     * Each of these ids is both the context menu item id passed to menu.add and the case label in
     * onContextItemSelected, so every value must stay unique within this menu.
     */
    private static final int CM_DOWNLOAD_REQUEST = 12;
    private static final int CM_CANCEL_DOWNLOAD_REQUEST = 13;
    private static final int CM_STREAM_REQUEST = 14;
    private static final int CM_PLAY_REQUEST = 15;
    private static final int CM_PAUSE_REQUEST = 16;
    private static final int CM_STOP_REQUEST = 17;
    private static final int CM_REWIND_REQUEST = 18;
    private static final int CM_DELETE_REQUEST = 19;

    /**
     * Static and false here; while false, onCreateContextMenu adds no download items and
     * onPrepareOptionsMenu hides the download, cancel and delete options items, even when
     * updateMenuItems has just made them visible.
     */
    private static boolean downloadEnabled = false;

    /**
     * Filled by audioConnection and reset to null on disconnect and in onStop, so any code that
     * can run before binding finishes or after stopping must check it for null.
     */
    private AudioService audioService = null;
    /**
     * Filled by cacheConnection; while it is null, menu and context menu actions fall back to
     * sending intents to AudioCacheService, and status queries report NONE.
     */
    private AudioCacheService cacheService = null;
    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheServiceReceiver cacheReceiver = null;
    private AudioServiceReceiver audioReceiver = null;
    /**
     * The playlist being shown; it may be replaced by the service's own instance in
     * audioConnection when isSamePlaylist matches, so that both sides share one current index.
     */
    private Playlist playlist = null;
    /**
     * Position of the Podcast23991 class name in the activity_000_classes array, found in
     * onCreate; it stays -1 when no entry matches.
     */
    int parentClassIndex = -1;
    /**
     * Index of the episode on screen within playlist, or -1 when none is shown; it is saved under
     * "Track" and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * The view fields below are looked up lazily on first use and then cached; onStop clears
     * statusView and seekBar so that they are looked up again afterwards.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private View buttonsView = null;
    private TextView statusView = null;
    private ProgressBar downloadProgress = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private SeekBar seekBar = null;
    private boolean showShareMenu = false;
    /**
     * Filled by onCreateOptionsMenu and null until the options menu has been built, so
     * updateMenuItems and updateGotoItem skip them before then.
     */
    private MenuItem goToTrackItem = null;
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;
    /**
     * Set when bindService is called and before the connection callback arrives, so onStart and
     * startPlayerService do not bind twice while a bind is pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set only in onServiceConnected once the service reference resolves; onStop unbinds only when
     * this is true.
     */
    private boolean serviceBound = false;
    private boolean cacheBindRequested = false;
    private boolean cacheBound = false;
    /**
     * Replaced in onStart by the user's default play mode; PlayClickListener and CM_PLAY_REQUEST
     * pass it to startPlayback.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; the delayed
     * status refresh after a delete uses it.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Fallback text and icon tint, replaced by the toolbar theme's text color or by a swatch color
     * in applyToolbarColor.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Stays 0 until onToolbarSwatchReady receives a light color other than 0xffffffff; it then
     * backs the controls and header backgrounds.
     */
    private int swatchColor = 0;

    /**
     * Lazy lookup: once the view is found the field is set, so callers test getSeekBar() != null
     * and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Installed on the play button in onCreate and on the buttons container whenever
     * updatePlayPauseButtons shows the stopped state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics(); // To update analytics
        }
    }

    /**
     * Installed on the pause button, and on the buttons container while playback is shown as
     * running, so a tap on the container toggles playback.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    // Listener for Audio service messages
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranabdullahaljuhani.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.STATE");
                int playerType = intent.getIntExtra("cloud.lornevia.quranabdullahaljuhani.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("cloud.lornevia.quranabdullahaljuhani.extra.CURRENT_ITEM");

                // The broadcast belongs to this screen only when the player type is 2, a playlist
                // exists, the service's item is non-null, the playlist's current index is the
                // shown track and isSameAs confirms the item, which covers a playlist that repeats
                // an entry. In any other case the controls are reset to idle: seekbar at 0, play
                // button shown, time blinking.
                if (playerType != 2 ||
                    playlist == null ||
                    !(currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameAs(playlist.getCurrentItem()))) {
                    // Not our service
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                    return;
                }

                // Update state
                PlayerState state = PlayerState.valueOf(stateName);

                // Update buttons
                updatePlayPauseButtons(state == PlayerState.Playing);

                if (state == PlayerState.Playing) {
                    // Update seekbar
                    updateSeekBar();

                    // Start blinking current time indicator
                    startBlink();

                    // Set status text
                    String uri = getCurrentFileUrl();
                    // The cache's own status wins; PLAYING is shown only when the cache reports
                    // NONE. Example: a downloaded file being played shows DOWNLOADED, an unknown
                    // one shows PLAYING.
                    CacheState status = resolveCacheState(uri, CacheState.PLAYING);
                    showCacheStatus(status);

                    // Update goto menu
                    updateGotoItem();
                }
                else if (state == PlayerState.Paused) {
                    // Stop blinking
                    stopBlink();

                    // Paused leaves the seekbar where it is, so the user can still see the
                    // position at which playback stopped.
                    showCacheStatus(CacheState.PAUSED);
                }
                else if (state == PlayerState.Stopped) {
                    // Reset seekbar
                    resetSeekBar();

                    // Start blinking
                    startBlink();

                    // Set status text
                    String uri = getCurrentFileUrl();
                    // After a stop, any cache status such as DOWNLOADED stays visible; STOPPED,
                    // which is used only when the cache reports NONE, clears the text through
                    // showCacheStatus.
                    CacheState status = resolveCacheState(uri, CacheState.STOPPED);
                    showCacheStatus(status);
                }
                else if (state == PlayerState.Preparing) {
                    // Start blinking
                    startBlink();

                    // Set status text
                    if (playlist != null) {
                        // Buffering is shown only for a downloadable item that has no local copy
                        // or when the cache service is unbound; a local file keeps its current
                        // status text.
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isDownloadable() && (cacheService == null || !cacheService.hasLocalFile(item.fileUrl))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILE");
                // Positions for other files are dropped; for the shown file the position moves the
                // seekbar and is written to the cache, so restoreSeekPosition can resume from it
                // later.
                if (isCurrentFile(fileUrl)) {
                    int seekPosition = intent.getIntExtra("cloud.lornevia.quranabdullahaljuhani.extra.SEEK_POSITION", 0);

                    // Update smallplayerview
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatMillis(seekPosition));
                    }

                    // Update cachemanager
                    if (cacheService != null) {
                        cacheService.setProgress(fileUrl, seekPosition);
                    }
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("cloud.lornevia.quranabdullahaljuhani.broadcast.TRACK_CHANGED".equals(action)) {
                // Update track display
                int index = intent.getIntExtra("cloud.lornevia.quranabdullahaljuhani.extra.TRACK_INDEX", -1);

                // Redraws only when the service moved to a different index; showTrack ignores an
                // index with no item, which includes the -1 default.
                if (index != trackIndex) {
                    showTrack(index);
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.broadcast.ERROR".equals(action)) {
                // Errors are reflected only while the player is bound; with no service reference
                // the broadcast is ignored.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR); // Update status
                }
            }
        }
    }

    // Listener for download/cache service messages
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the cache service's broadcasts; except for LOADED, each one counts only when its
         * URI matches the episode on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED counts only for the two cache files this screen loads in cacheConnection and
            // onStart; loading either of them can change which download menu items apply.
            if ("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                    fileName.equals("Podcast23991_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                // The length check means an empty or missing URI never matches, even while no
                // episode is shown.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    // Save seek position, hide progress, update cachemanager
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 means the player is unbound. When it is bound, the current position
                        // is saved together with DOWNLOADED so playback of the local file can
                        // resume there; otherwise only the status changes.
                        int seekPosition = (audioService != null ? audioService.getPosition() : -1);
                        if (seekPosition != -1) {
                            cacheService.updateProgress(uri, seekPosition, CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setStatus(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    // Update UI
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // The "deleted" text stays for 2000 + 2500 = 4500 ms before this runnable
                        // replaces it: PLAYING or PAUSED from the player when it is bound and
                        // busy, otherwise the cache status. The runnable reads the fields when it
                        // runs, so if onStop has nulled both services by then, only the menu
                        // refresh has any effect.
                        handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    // Show correct status
                                                    if (audioService != null) {
                                                        if (audioService.isPlaying()) {
                                                            showCacheStatus(CacheState.PLAYING);
                                                        }
                                                        else if (audioService.isPaused()) {
                                                            showCacheStatus(CacheState.PAUSED);
                                                        }
                                                        else if (cacheService != null) {
                                                            showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                                                        }
                                                    }
                                                    else if (cacheService != null) {
                                                        showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
                                                    }

                                                    // Update menu
                                                    updateMenuItems();
                                                }
                                            }    , 2000 + 2500);
                    }
                    // The toast uses the activity as its context, while the status strings come
                    // from the receiver's context.
                    Toast.makeText(Podcast23991_Episode.this, context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancel from the cache service only changes text and menu items; unlike the
                // downloader's CANCELLED, it leaves the progress bar alone.
                String uri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    // Show UI feedback that the download was cancelled
                    showCacheStatus(CacheState.CANCELLED);

                    // Update menu
                    updateMenuItems();
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    // Show error message
                    String errorMessage = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown through the error_message
                    // format; otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheState.ERROR);
                    }

                    // Update menu
                    updateMenuItems();
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache broadcasts, STATUS_CHANGE carries its URI in the FILE
                // extra rather than FROM_URI.
                String uri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    String statusName = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.STATUS");
                    if (statusName != null) {
                        // The status name must exactly match a CacheState constant, or valueOf
                        // throws inside onReceive.
                        CacheState status = CacheState.valueOf(statusName);
                        showCacheStatus(status);

                        // Update menu
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Listener for download service messages
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Follows the file downloader's progress, cancel and error broadcasts for the episode on
         * screen and drives the download progress bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("cloud.lornevia.quranabdullahaljuhani.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("cloud.lornevia.quranabdullahaljuhani.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown: only the received byte count
                    // is shown and the progress bar is left as it is.
                    if (totalBytes > 0) {
                        setStatusText(FormatUtils.formatBytesOfTotal(context, progressBytes, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both counts pass through toProgressUnits so that max and progress share
                        // one int scale. The bar hides itself once progress reaches max, for
                        // example visible at 5 of 10 units and gone at 10 of 10.
                        int progressInt = FormatUtils.toProgressUnits(progressBytes);
                        int maxInt = FormatUtils.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)Podcast23991_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility((progressInt < maxInt ? View.VISIBLE : View.GONE));
                        }
                    }
                    else {
                        setStatusText(FormatUtils.formatBytes(context, progressBytes,
                            context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Runs on every progress broadcast, but updateMenuItems invalidates the menu
                    // only when a visibility actually changes.
                    updateMenuItems();
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    // Show UI feedback that the download was cancelled
                    showCacheStatus(CacheState.CANCELLED);
                    // The progress bar is hidden here because no later PROGRESS broadcast for this
                    // file will do it.
                    hideDownloadProgress();

                    // Update menu
                    updateMenuItems();
                }
            }
            else if ("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    // Show error message
                    String errorMessage = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.extra.ERROR_MESSAGE");
                    // Same error handling as the cache receiver, plus hiding the progress bar left
                    // over from the failed download.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheState.ERROR);
                    }

                    // Update menu
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Connection to the player; on connect it reconciles this screen's playlist with the one the
     * service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over a reference whose get() can return null; in that case
            // serviceBound stays false and nothing else runs.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Update seekbar
            updateSeekBar();

            // Three cases: the service has no playlist, so ours is pushed as player type 2; the
            // service has the same playlist, so its instance is adopted along with its current
            // index and state; or it has a different playlist, which is replaced only when it is
            // not preparing, playing or paused.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Update service playlist - it's not initialized, so we ignore our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update our playlist - it's not fully initialized, so we ignore the service playlist
                        playlist = servicePlaylist;
                    }
                    else {
                        // Not same playlist - show the user what the service has
                        if (servicePlaylist.state != PlayerState.Preparing
                            && servicePlaylist.state != PlayerState.Playing
                            && servicePlaylist.state != PlayerState.Paused) {
                            // Service is not busy with a different playlist - use our playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Update menu items
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, the time stops blinking so the
                // paused position reads steadily.
                if (audioService != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == PlayerState.Paused) {
                    // Compare items in case they are repeats
                    AudioItem ourItem = playlist.getCurrentItem();
                    if (ourItem != null && ourItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else {
                // With no playlist of our own, the service's playlist is adopted only when it is
                // non-empty, uses player type 2 and names this class as its owner, by full name or
                // by the simple name contained in it.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2) {
                    // Check the playlist's owner and update the playlist
                    String className = getClass().getName();

                    if (className.equals(servicePlaylist.ownerClassName) ||
                        className.contains(servicePlaylist.ownerSimpleName)) {
                        playlist = servicePlaylist;

                        // Show current track
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the reference and flag are cleared here; serviceBindRequested keeps its value.
        public void onServiceDisconnected(ComponentName className){
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service; cacheBound is set even if the reference resolves to null,
     * so the later code checks cacheService itself.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // The download cache is selected first and the podcast's cache is merged into it
            // second; the status and seek position below are read from the merged result.
            if (cacheService != null) {
                // Load download cache (audio_cache.dat)
                cacheService.setCurrentFile("audio_cache.dat");

                // Load current from source cache (Podcast23991_cache.dat), or merge with current cache if the same episode
                cacheService.mergeCacheFile("Podcast23991_cache.dat");

                // Update status
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Update status
                        updateCacheStatus(item.fileUrl);

                        // If stopped, restore last seek position
                        boolean isOwnTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        if (!isOwnTrack) {
                            restoreSeekPosition(item.fileUrl);
                        }
                    }

                    // Show/hide download/cancel/delete menu items
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className){
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * 0xffffffff (-1) means no swatch: the color then comes from the toolbar_theme attribute's
     * text color when the attribute resolves, else the current themeColor. Any other value becomes
     * the new themeColor. The result tints the play and pause icons and the time, status, track
     * and date texts, each of which is skipped when absent.
     */
    private void applyToolbarColor(int swatchColor) {
        int color;
        if (swatchColor == 0xffffffff) {
            // None provided - use theme color
            int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.wrapWithTheme(this, toolbarTheme));
            }
            color = this.themeColor;
        }
        else {
            color = this.themeColor = swatchColor;
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(color);
        }
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(color);
        }
        TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(color);
        }
        TextView track_text = (TextView)findViewById(R.id.track_text);
        if (track_text != null) {
            track_text.setTextColor(color);
        }
        TextView date_text = (TextView)findViewById(R.id.date_text);
        if (date_text != null) {
            date_text.setTextColor(color);
        }
    }

    /**
     * startService keeps the player running beyond this screen's binding. The bind happens only
     * when not yet bound; when already bound no connection callback follows, so the seekbar is
     * refreshed directly.
     */
    private void startPlayerService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Skips an id that the menu already holds, so the same option is never listed twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int itemTitleResource) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, itemTitleResource);
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label, for example
     * PAUSED shows the paused label.
     */
    private void showCacheStatus(CacheState status) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusView.setText("");
            }
            else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and the container's click listener
     * always does the opposite of the shown state: pause while playing, play while stopped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Without a cache service nothing can be downloaded. QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING block a new download; NONE, PAUSED, ERROR or CANCELLED, for example, allow one.
     */
    private boolean canDownload(String fileUrl) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(fileUrl);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * Only an active transfer counts here; a queued file returns false, unlike
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileUrl) {
        if (cacheService == null) {
            return false;
        }
        return (cacheService.getStatus(fileUrl) == CacheState.DOWNLOADING);
    }

    /**
     * Used by the context menu to offer cancel for files that are waiting as well as for those
     * transferring.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(fileUrl);
        return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
    }

    /**
     * Start (or resume) playback of the track at the current playlist index
     */
    private void startPlayback(PlayMode playMode) {
        // Without a playlist or with an out-of-range trackIndex, nothing happens.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Copy current playlist to the audio service
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Marks the service's player as owned by this screen, which the receiver's ownership
            // check and audioConnection rely on.
            audioService.playerType = 2;

            // Update item in the playlist
            audioService.prepare(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // Local and pending items are played directly, with no cache lookup and no bound cache
        // service needed.
        if (item.isLocal() || item.isPending()) {
            // Starts local playback or process media from another app (pending activity)
            Intent intent = new Intent("cloud.lornevia.quranabdullahaljuhani.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.PLAYER_TYPE", 2);

            // Seek to the position shown on the seekbar
            int seekPosition = getSeekProgress();
            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.SEEK_TO", seekPosition);
            // Storing the start position in the cache lets restoreSeekPosition show it if playback
            // ends before the next position broadcast.
            if (cacheService != null) {
                cacheService.setProgress(item.fileUrl, seekPosition);
            }

            // Set status text (PLAYING)
            showCacheStatus(CacheState.PLAYING);

            startPlayerService(intent);
            return;
        }

        // An item that is neither local nor downloadable, or is marked stream-only, gets no action
        // from this method.
        if (item.isStreamOnly() || !item.isDownloadable()) {
            return;
        }

        // From here on every path writes to the cache service, so it must be bound.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // Has file in cache?
        if (cacheService.hasLocalFile(item.fileUrl)) {
            Intent intent = new Intent("cloud.lornevia.quranabdullahaljuhani.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.PLAYER_TYPE", 2);

            // Seek to the position shown on the seekbar
            int seekPosition = getSeekProgress();
            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.fileUrl, seekPosition);

            // Set status text (STREAMING/PLAYING)
            showCacheStatus(
                (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUrl) && audioService.isStreaming() ?
                CacheState.STREAMING :
                CacheState.PLAYING));

            startPlayerService(intent);
            return;
        }

        // In stream mode the file is played from its URL; PLAYING is shown instead of STREAMING
        // when the service is already playing a local copy of this file.
        if (playMode == PlayMode.STREAM) {
            // Stream (for the given position)
            Intent intent = new Intent("cloud.lornevia.quranabdullahaljuhani.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.PLAYER_TYPE", 2);

            // Seek to the position shown on the seekbar
            int seekPosition = getSeekProgress();
            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.fileUrl, seekPosition);

            // Set status text (PLAYING/STREAMING)
            showCacheStatus(
                (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUrl) && audioService.isPlayingLocal() ?
                CacheState.PLAYING :
                CacheState.STREAMING));

            startPlayerService(intent);
            return;
        }

        // Download & Play
        if (canDownload(item.fileUrl) && item.fileUrl != null && item.fileUrl.length() > 0) {
            // Download and autoplay when successful
            if (StorageUtils.isExternalStorageAvailable()) {
                // Save current position
                cacheService.setProgress(item.fileUrl, getSeekProgress());

                // Start download
                if (!cacheService.downloadFile(item.fileUrl, false, true, Podcast23991.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ignores an index with no item, which leaves trackIndex unchanged; otherwise trackIndex is
     * set first, because getCurrentFileUrl and the status, menu and sync calls below read it.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        // Update member variables
        trackIndex = index;

        // Get track information from playlist item
        String title = item.title;
        String description = item.description;
        String date = "";

        // A parsable date is shown relative to now at minute resolution, such as a few minutes or
        // hours ago; an unparsable one is shown as stored.
        if (item.date != null && item.date.length() > 0) {
            Date dateValue = DateParser.parse(item.date);
            Date now = new Date();
            if (dateValue != null) {
                // Format date in the style 'x hours/minutes ago' or a like string
                date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                date = item.date;
            }
        }

        TextView titleView =(TextView)findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The counter is 1-based: index 0 in a 12-item playlist shows as 1 of 12.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description shows the no_description string; an empty one is shown as it is.
            descriptionView.setText((description != null) ? description : getString(R.string.no_description));
        }

        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artistText);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Update status
        updateCacheStatus(item.fileUrl);

        // Hide progress unless downloading
        if (getCacheState(item.fileUrl) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Update playback position
        restoreSeekPosition(item.fileUrl);

        // Update total time
        if (item.duration > 0) {
            setTotalTime(FormatUtils.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Update goto menu item
        updateGotoItem();

        // Update menu items
        updateMenuItems();

        // Sync with service
        syncWithService();

        // Update analytics
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ParentActivities.getName(this, parentClassIndex)).append(")");
    }

    /**
     * True when the bound service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index, not the service's, with the shown track.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist and is on the shown track, whether it is playing,
     * paused or stopped; callers test isPlaying or isPaused separately.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * A null or empty URL never counts as the current file.
     */
    private boolean isCurrentFile(String fileUrl) {
        return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()));
    }

    /**
     * Reports NONE while the cache service is unbound.
     */
    private CacheState getCacheState(String fileUrl) {
        return (cacheService != null ? cacheService.getStatus(fileUrl) : CacheState.NONE);
    }

    /**
     * NONE is replaced by the caller's default: a file the cache does not know about reports
     * defaultState, and any known status is returned as it is.
     */
    private CacheState resolveCacheState(String fileUrl, CacheState defaultState) {
        CacheState state = (cacheService != null ? cacheService.getStatus(fileUrl) : CacheState.NONE);
        if (state == CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * Pause playback of the current track
     */
    private void pausePlayback() {
        boolean isOwnTrack = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
        if (isOwnTrack) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
            }

            // Pause
            startService(new Intent("cloud.lornevia.quranabdullahaljuhani.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Reports 0 when the seekbar view does not exist, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return (getSeekBar() != null ? seekBar.getProgress() : 0);
    }

    private void setStatusText(String status) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * Every URI comparison in this class reads the shown item's fileUrl through this method.
     */
    private String getCurrentFileUrl() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.fileUrl;
            }
        }
        return uri;
    }

    /**
     * Does nothing while the cache service is unbound, so the current text stays.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            CacheState status = cacheService.getStatus(uri);

            // Update UI
            showCacheStatus(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position moves the seekbar; 0 leaves it and the time text as they are.
     */
    private void restoreSeekPosition(String uri) {
        if (cacheService != null) {
            int seekPosition = cacheService.getProgress(uri);

            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    // Update seekbar
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(FormatUtils.formatMillis(seekPosition));
                }
            }
        }
    }

    /**
     * Go-to-track is visible only when the service is bound, a track is shown, the service holds
     * this playlist and its current index is a different track; the menu is invalidated only when
     * visibility changes.
     */
    private void updateGotoItem() {
        if (goToTrackItem != null) {
            boolean oldVisible = goToTrackItem.isVisible();
            boolean isServiceValid = (audioService != null);
            boolean hasTrack = (trackIndex != -1);
            boolean isCurrentTrack = isCurrentTrack();
            boolean isPlaylist = isPlaylistActive();

            boolean newVisible = (isServiceValid && hasTrack && isPlaylist && !isCurrentTrack); // Show if playing same playlist
            if (oldVisible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Recomputes the download, cancel and delete items and invalidates the menu only when one of
     * them changes. Cancel here depends on DOWNLOADING alone, while onPrepareOptionsMenu also
     * counts QUEUED, and that method applies again during the rebuild.
     */
    private void updateMenuItems() {
        if (cacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel need a downloadable item that has no local copy yet; delete
            // needs a local copy.
            boolean allowDownload = (item != null && item.isDownloadable() && !cacheService.hasLocalFile(fileUrl));

            boolean needsInvalidation = false;
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = (allowDownload && canDownload(fileUrl));
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    needsInvalidation = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = (allowDownload && isDownloading(fileUrl));
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    needsInvalidation = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = (cacheService.hasLocalFile(getCurrentFileUrl()));
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    needsInvalidation = true;
                }
            }

            // If an item was shown/hidden, refresh menu
            if (needsInvalidation) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            // Without a cache service or a playlist, no download state is known, so all three
            // items are hidden.
            boolean needsInvalidation = false;
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                if (oldVisible) {
                    downloadItem.setVisible(false);
                    needsInvalidation = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                if (oldVisible) {
                    cancelDownloadItem.setVisible(false);
                    needsInvalidation = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                if (oldVisible) {
                    deleteItem.setVisible(false);
                    needsInvalidation = true;
                }
            }

            // If an item was shown/hidden, refresh menu
            if (needsInvalidation) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies the player's current state once, with the same branches as the STATE_CHANGED
     * receiver but without its ownership check; it returns early while unbound.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        // Update buttons
        updatePlayPauseButtons(audioService.isPlaying());

        PlayerState state = audioService.getState();
        if (state == PlayerState.Playing) {
            // Update seekbar
            updateSeekBar();

            // Start blinking current position indicator
            startBlink();

            // Set status for current file
            String uri = getCurrentFileUrl();
            CacheState status = resolveCacheState(uri, CacheState.PLAYING);
            showCacheStatus(status);
        }
        else if (state == PlayerState.Paused) {
            // Stop blinking
            stopBlink();

            // Set status text
            showCacheStatus(CacheState.PAUSED);
        }
        else if (state == PlayerState.Stopped) {
            // Reset seekbar
            resetSeekBar();

            // Start blinking
            startBlink();

            // Set status text
            String uri = getCurrentFileUrl();
            CacheState status = resolveCacheState(uri, CacheState.STOPPED);
            showCacheStatus(status);
        }
        else if (state == PlayerState.Preparing) {
            // Start blinking
            startBlink();

            // Set status text
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isDownloadable() && (cacheService == null || !cacheService.hasLocalFile(item.fileUrl))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Back to 0 ms, with "0:00" shown as the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the view up on every call and overwrites the cached field. When the service is ready
     * and on this track, the seekbar mirrors its duration and position and a 1-second updater
     * starts if playing; otherwise it shows the cached progress for the shown file.
     */
    private void updateSeekBar() {
        seekBar =(SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        // Check playlist and track
        boolean serviceValid = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
            (audioService.trackIndex == trackIndex));

        if (audioService.isReady() && serviceValid) {
            // Update max
            int maxPosition = audioService.getDuration();
            seekBar.setMax(maxPosition);

            // Update progress
            int position = audioService.getPosition();
            String positionText;
            if (position > 0) {
                seekBar.setProgress(position);
                positionText = FormatUtils.formatMillis(position);
            }
            else {
                // Progress 0
                seekBar.setProgress(0);
                positionText = "0:00";
            }
            setCurrentTime(positionText);

            // Update total time
            int durationMs =  audioService.getDuration();
            String durationText;
            if (durationMs > 0) {
                durationText = FormatUtils.formatMillis(durationMs);
            }
            else {
                durationText = "0:00";
            }

            setTotalTime(durationText);

            // Start updater
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000);
            }
        }
        else {
            // Stopped or other track playing
            AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
            if (cacheService != null && item != null) {
                // Set position from cache
                int progress = cacheService.getProgress(item.fileUrl);
                String progressTime;
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    progressTime = FormatUtils.formatMillis(progress);
                }
                else {
                    progressTime = "0:00";
                    seekBar.setProgress(0);
                }
                setCurrentTime(progressTime);
            }
            else {
                // Progress 0
                seekBar.setProgress(0);
            }
        }

        // Add seek listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progressMs, boolean fromTouch) {
                    if (fromTouch) {
                        // Update service progress
                        if (audioService != null) {
                            boolean canSeek = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (audioService.trackIndex == trackIndex));
                            if (canSeek) {
                                audioService.seekTo(progressMs);
                            }

                            // Update seekbar and set text
                            setCurrentTime(FormatUtils.formatMillis(progressMs));

                            // Update cache service
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFileUrl(), progressMs);
                            }
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) { }
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

        // The pause button is shown only while the service is actually playing this track.
        boolean serviceOK = (audioService.isPlaying() && serviceValid);
        updatePlayPauseButtons(serviceOK);
    }

    /**
     * Stopping freezes the time view in whichever visibility the last tick left it.
     */
    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up by setCurrentTime; each start also
     * forces the view visible.
     */
    private void startBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Update seekbar
    private Runnable seekUpdater = new Runnable() {
            public void run(){
                if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean serviceValid = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (audioService.trackIndex == trackIndex));
                    if (serviceValid) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(FormatUtils.formatMillis(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        };

    // Toggles the current time indicator on each blink
    private BlinkController blinkController = new BlinkController(new Runnable() {
            public void run() {
                // Each tick shows the view when blinkVisible is true and hides it when false, then
                // flips the flag, so the view alternates.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                    blinkVisible = !blinkVisible;
                }
            }
        });

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout includes the stub that onCreate inflates into the playback controls.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23991_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same resource that onCreate searches to find parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        // Note: Colors may be -1 if the palette isn't recognized. We should keep using the theme colors in that case.
        if (lightColor != 0xffffffff) {
            this.swatchColor = lightColor;

            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }

            LinearLayout headerLayout = (LinearLayout)this.findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.swatchColor);
            }
        }

        // The dark color always goes to applyToolbarColor, which falls back to the theme color
        // when it is 0xffffffff.
        applyToolbarColor(darkColor);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Cases that return true skip the analytics call at the end; only stream, play and a
     * successful download-and-play break out to reach it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case CM_DOWNLOAD_AND_AUTOPLAY_REQUEST:
                // When no item is found the case returns without downloading; otherwise the break
                // leads to the analytics call.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Set up pending activity and download
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast23991.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentFileUrl(), false, true, playIntent);
                        }
                        else {
                            // Without a bound cache service, the same download is requested by an
                            // intent that carries the URI, the autoplay flag and the play intent.
                            intent = new Intent("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY", true);
                            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            case CM_DOWNLOAD_REQUEST:
                if (cacheService != null) {
                    // Plain download: the intent fallback below sets autoplay to false.
                    cacheService.downloadAutoplay(getCurrentFileUrl(), false);
                }
                else {
                    intent = new Intent("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case CM_CANCEL_DOWNLOAD_REQUEST:
                // Cancel needs the bound service; there is no intent fallback.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case CM_STREAM_REQUEST:
                startPlayback(PlayMode.STREAM);
                break;

            case CM_PLAY_REQUEST:
                startPlayback(playMode);
                break;

            case CM_PAUSE_REQUEST:
                // NOTE: same playlist, but not necessarily the same track
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case CM_STOP_REQUEST:
                if (isPlaylistActive()) {
                    // Stop playback
                    intent = new Intent("cloud.lornevia.quranabdullahaljuhani.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case CM_REWIND_REQUEST:
                // Rewinds the service when it holds this playlist, and resets the cached progress
                // of the playlist's current item, which may differ from the shown one; the seekbar
                // is reset only when the shown track is the service's track.
                if (isPlaylistActive()) {
                    // Seek to the beginning of the file
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setProgress(playlistItem.fileUrl, 0);
                        }
                    }

                    // Update seekbar directly
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case CM_DELETE_REQUEST:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the controls, wires the buttons and context menus, finds the parent index and
     * restores trackIndex; binding and showing the playlist happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Podcast23991_activity_title);

        // The playback controls come from a stub, so the play, pause and buttons views exist only
        // after it is inflated here.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            // Register for context menu
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            // Register for context menu
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get parent index
        if (parentClassIndex == -1) {
            // Looks for the entry whose package-prefixed name equals the Podcast23991 class name;
            // for example, an entry "Podcast23991" at position 2 gives index 2.
            int foundIndex = -1;
            for (int parentClassesResource : new int[] { R.array.activity_000_classes }) {
                String[] parentClassNames = getResources().getStringArray(parentClassesResource);
                String packagePrefix = getPackageName() + ".";
                for (int i = 0; i < parentClassNames.length; i++) {
                    if ("cloud.lornevia.quranabdullahaljuhani.Podcast23991".equals(packagePrefix + parentClassNames[i])) {
                        foundIndex = i;
                        break;
                    }
                }
                if (foundIndex != -1) { break; }
            }
            parentClassIndex = foundIndex;
        }

        // Restore state
        if (savedInstanceState != null) {
            // Get the track number from the saved instance
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // Show track
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23991_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // Initialize ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, adLayout);

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 equals 0xffffffff, so the initial tint comes from the theme.
        applyToolbarColor(-1);
    }

    /**
     * The header is always set, but items are added only once both the cache service and the
     * playlist are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) { return; }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            // Cache service or playlist not yet initialized
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        boolean isDownloadable = (item != null && item.isDownloadable());
        // This branch covers a downloadable item with no local copy; the else branch covers local
        // copies and items that cannot be downloaded.
        if (isDownloadable && !cacheService.hasLocalFile(getCurrentFileUrl())) {
            // Can download - show download options
            if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                addMenuItemIfMissing(menu, CM_DOWNLOAD_AND_AUTOPLAY_REQUEST, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, CM_DOWNLOAD_REQUEST, R.string.audio_context_menu_download);
            }

            // If queued or downloading, show cancel
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItemIfMissing(menu, CM_CANCEL_DOWNLOAD_REQUEST, R.string.audio_context_menu_cancel_download);
            }

            // Only show stream if not already streaming, downloading, downloaded, playing or paused
            String uri = getCurrentFileUrl();

            boolean canPlay = true;
            if (cacheService != null) {
                CacheState status = cacheService.getStatus(uri);
                if (status == CacheState.STREAMING || status == CacheState.DOWNLOADING ||
                    status == CacheState.DOWNLOADED || status == CacheState.PLAYING ||
                    status == CacheState.PAUSED) {
                    canPlay = false;
                }
            }
            else {
                canPlay = false;
            }
            if (canPlay) {
                addMenuItemIfMissing(menu, CM_STREAM_REQUEST, R.string.audio_context_menu_stream);
            }

            // isCurrentTrackPlaying is true only with a bound service, so the short-circuit keeps
            // audioService from being dereferenced while null.
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, CM_PAUSE_REQUEST, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, CM_STOP_REQUEST, R.string.audio_context_menu_stop);
            }
        }
        else {
            // Can't download or local file - check player state
            if (audioService == null) {
                // Stopped, so only show play
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CM_PLAY_REQUEST, R.string.audio_context_menu_play);
                }
            }
            else {
                // In these 3 cases, the current track is set on the service (based on position, not track name)
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CM_PLAY_REQUEST, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CM_PAUSE_REQUEST, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, CM_STOP_REQUEST, R.string.audio_context_menu_stop);
                }
            }
        }

        // Add rewind option
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, CM_REWIND_REQUEST, R.string.audio_context_menu_rewind);
        }

        if (cacheService.hasLocalFile(getCurrentFileUrl())) {
            addMenuItemIfMissing(menu, CM_DELETE_REQUEST, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the inflated download, cancel, delete and go-to items so that visibility
     * can be changed without a new inflate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get menu items
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set up share menu item
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // Always show as action
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Hide share menu item
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads ads into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Initialize ads
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes getIntent return this intent later; the playlist is replaced only when the
     * manager has one, and a missing TRACK_INDEX keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Get playlist
            setIntent(intent);
            Playlist newPlaylist = Podcast23991_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * Cases that prepare an intent break to startActivity at the end; all others return on their
     * own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadAutoplay(getCurrentFileUrl(), false);
                }
                else {
                    intent = new Intent("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            // Stop is sent whenever the service holds this playlist, even if it is on another
            // track.
            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stop playback
                    intent = new Intent("cloud.lornevia.quranabdullahaljuhani.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Seek to the beginning of the file
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setProgress(playlistItem.fileUrl, 0);
                        }
                    }

                    // Update seekbar directly
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            // Jumps to the playlist's current index; -1 gives the no-current-track toast and a
            // missing playlist gives the no-playlist toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    else {
                        // Playlist is valid but no track indicated as current one
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.share:
                // Create share intent
                String message = "";
                String detailActivityTitle = getTitle().toString();

                // For detail activities, shared string will also include message text (and\or metadata)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        message = audioItem.title;

                        // Append metadata (if any)
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            // Has metadata - append
                            message += " (";
                            if (hasArtist) {
                                // Append artist, maybe album, maybe date
                                message += artist;
                                if (hasAlbum) {
                                    message += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null) {
                                        message += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                // Append album, maybe date
                                message += album;
                                if (hasDate) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null) {
                                        message += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                // Only append date
                                Date dateObject = DateParser.parse(date);
                                if (dateObject != null) {
                                    message += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            // Append )
                            message += ")";
                        }

                        // Append URL
                        message += " ";
                        message += audioItem.fileUrl;
                    }
                }
                else {
                    // With no playlist, the activity title is shared instead.
                    message = detailActivityTitle;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The message is wrapped in the listening_to format and sent as plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                break;

            default:
                // If we got here, the user's action was not recognized
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Go-to-track needs the same playlist in the service and a set current index that is not the
     * shown track; unlike updateGotoItem, it does not require a shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            // Show goto track if not current track
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
            else {
                goToTrackItem.setVisible(false);
            }
        }

        // The three download items can be visible only with downloadEnabled, a cache service and a
        // playlist; in every other case they are hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            // Get current file
            String fileUrl = getCurrentFileUrl();

            // Is local file?
            AudioItem item = playlist.getItem(trackIndex);
            boolean isLocal = cacheService.hasLocalFile(fileUrl);
            boolean canDownload = (item != null && item.isDownloadable() && !isLocal);

            if (downloadItem != null) {
                boolean visible = (canDownload && canDownload(fileUrl));
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                // Here cancel is offered for queued as well as downloading files.
                boolean visible = (canDownload && isQueuedOrDownloading(fileUrl));
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                boolean visible = (cacheService.hasLocalFile(getCurrentFileUrl()));
                deleteItem.setVisible(visible);
            }
        }
        else {
            // Downloads disabled or not yet initialized
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track number
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order: take the playlist and show the track, read the play mode, bind both services,
     * register the receivers, then sync the seekbar. The binds complete later, so the connection
     * callbacks refresh status, seek position and menus again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Get / update playlist
        if (playlist == null) {
            // An existing playlist is kept, which preserves one adopted from the service before a
            // restart.
            playlist = Podcast23991_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Get playmode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind AudioService
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Bound with BIND_AUTO_CREATE and not started, so the player stays alive here only
            // through the binding until a play intent starts it.
            Intent intent = new Intent("cloud.lornevia.quranabdullahaljuhani.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.lornevia.quranabdullahaljuhani.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create AudioCacheService
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is started as well as bound, so it can keep running after onStop
            // unbinds it.
            cacheBindRequested = true;
            // Start service
            Intent intent = new Intent("cloud.lornevia.quranabdullahaljuhani.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound && cacheService != null) {
            // Load download cache (audio_cache.dat)
            cacheService.setCurrentFile("audio_cache.dat");

            // Load current from source cache (Podcast23991_cache.dat), or merge with current cache if the same episode
            cacheService.mergeCacheFile("Podcast23991_cache.dat");
        }

        // Register receivers
        if (audioReceiver == null) {

            // Receivers go through LocalBroadcastManager, so they receive broadcasts sent within
            // this app's process only.
            IntentFilter audioServiceStateFilter = new IntentFilter("cloud.lornevia.quranabdullahaljuhani.broadcast.STATE_CHANGED");
            audioServiceStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.broadcast.POSITION_CHANGED");
            audioServiceStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.broadcast.TRACK_CHANGED");
            audioServiceStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.broadcast.ERROR");
            audioServiceStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioServiceStateFilter);
            }
        }

        if (downloaderReceiver == null) {

            IntentFilter audioDownloaderStateFilter = new IntentFilter("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.DOWNLOADED");
            audioDownloaderStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.PROGRESS");
            audioDownloaderStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.CANCELLED");
            audioDownloaderStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.FileDownloader.broadcast.ERROR");
            audioDownloaderStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, audioDownloaderStateFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter audioCacheStateFilter = new IntentFilter("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.DOWNLOADED");
            audioCacheStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.DELETED");
            audioCacheStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.CANCELLED");
            audioCacheStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.ERROR");
            audioCacheStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.LOADED");
            audioCacheStateFilter.addAction("cloud.lornevia.quranabdullahaljuhani.AudioCache.broadcast.DOWNLOADING");
            audioCacheStateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, audioCacheStateFilter);
            }
        }

        // Returns at once when the player is not yet bound; audioConnection calls it again once
        // binding completes.
        updateSeekBar();
    }

    /**
     * Mirrors onStart: asks for the cache to be saved while cacheService is still set, unbinds
     * both services and resets their flags so the next onStart binds again, removes the three
     * receivers, and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save current cache
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind from service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Remove receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear cached view references
        statusView = null;
        // Clearing the seekbar reference also ends the seekUpdater chain at its next tick, since
        // that runnable checks seekBar for null.
        seekBar = null;
    }
}
