/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources and can then save it, and SAVE writes the current playlist to a file.
 * Each step records its state through setStatus, which keeps it in a field and persists it to
 * private preferences so other components can poll it with getStatus and the is-helpers. Each
 * outcome is announced by a local broadcast whose extras carry the filename, status or playlist
 * id. The static currentPlaylist carries a playlist from LOAD into EXPAND and SAVE, while CANCEL
 * is acted on in onStartCommand rather than by the worker.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists.
 *
 * <p>Progress is reported through local broadcasts and through a status
 * that is kept in the shared preferences of the service.
 * Cancelling is handled directly in onStartCommand().
 */
public class Podcast23991_PlaylistManager extends IntentService {

    // ------------------------------
    // Member variables
    // ------------------------------

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand on the main thread and read by the worker thread,
     * hence volatile; nothing resets it, so once true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any intent is handled, so the broadcast helpers use
     * it without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The file job and the builder of the job in progress, written by the worker and cancelled
     * from onStartCommand or onDestroy on the main thread; both keep their last value after the
     * job ends.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    // ----------------------------------------
    // Static members
    // ----------------------------------------
    private static Playlist currentPlaylist;

    // ------------------------------
    // Helper methods
    // ------------------------------
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        // Returns the playlist, or null when loading is cancelled, fails, is stale or throws. On
        // cancellation the status is left as it was; FAILED sets ERROR_LOADING. The caller checks
        // the file afterwards to tell a cancel from an error.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        PlaylistStatus errorStatus = null;
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the file's age is measured from when the
                // job started rather than after loading.
                final long currTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                /* If loading was cancelled or failed midway, quit without building the playlist. */
                if ((playlistFile.isCancelled()) || (playlistFile.status == Playlist.PlaylistFile.FileStatus.FAILED)) {
                    if (playlistFile.status == Playlist.PlaylistFile.FileStatus.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A maximum age of 0 disables the staleness check.
                final long fileElapsedTime = currTime - playlistFile.timestamp;
                // With the one-day default of 86,400,000 ms, a file stamped 25 hours ago has an
                // age of 90,000,000 ms and is STALE; a timestamp in the future gives a negative
                // age and is treated as STALE too.
                if ((maxAgeMilliSecs > 0L) && ((fileElapsedTime < 0L) || (fileElapsedTime > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = new Playlist(playlistFile, this);
                // The status becomes FRESH and AudioService hears of the playlist here, before
                // onHandleIntent makes it current and broadcasts PLAYLIST_LOADED.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND and any other IOException as
                // ERROR_LOADING; in both cases null is returned.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist and reports SAVED with a PLAYLIST_SAVED broadcast. A null playlist, a
     * null or empty filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast
     * carrying the filename. For example, an EXPAND with SAVE_AFTER_EXPANDING true but no FILENAME
     * extra arrives here with a null filename and reports ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(errorStatus);
        broadcastError(filename, null);
        return;
    }

    /**
     * Keeps the field, which the broadcast STATUS extras read, and the persisted copy, which
     * getStatus reads, in step. It must be called before broadcastError so the error broadcast
     * carries the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String prefKey, final PlaylistStatus status) {
        // Get SharedPreferences
        final SharedPreferences preferences = getSharedPreferences("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
        	// Get editor
        	final SharedPreferences.Editor editor = preferences.edit();
            // commit writes synchronously on the worker thread, so the status is stored before the
            // next step runs. It is stored as the enum name so that getStatus can turn it back
            // with valueOf.
            if (editor != null) {
            	// Put status in preferences as string
            	editor.putString(prefKey, status.name());
            	// Commit preferences
            	editor.commit();
            }
        }
        return;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
        return;
    }

    /**
     * Sends ERROR with the current status field as STATUS. Filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
      final Intent intent = new Intent();
      intent.setAction("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
        intent.putExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
        intent.putExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(intent);
      return;
    }

    // ------------------------------------------------------------------------------
	// -------------------------- STATIC METHOD DEFINITIONS -------------------------
	// ------------------------------------------------------------------------------
    public Podcast23991_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Podcast23991_PlaylistManager");
    }

    /**
     * Returns the action prefix of this service.
     */
    public static String getActionPrefix() {
        // Every action and broadcast name used here starts with this prefix, for example the
        // prefix followed by action.LOAD.
        return "cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.";
    }

    /**
     * MAX_AGE_MILLISECS is set to 0, which turns off the staleness check, so a load started from
     * this intent never ends as STALE; without the extra, onHandleIntent would apply a one-day
     * limit.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.action.LOAD", null, context, Podcast23991_PlaylistManager.class);
        intent.putExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading, besides LOADING itself.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, besides SAVING.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The playlist is held in a static field, so it is shared by every instance of the service;
     * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // ------------------------------
    // Overrides
    // ------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        return;
    }

    @Override
    public void onDestroy() {
    	// On destroy, for example after stopSelf on cancel, a file job that is still pending or
    	// running is marked CANCELLED unless a save is under way. A pending or running builder is
    	// cancelled.
    	if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
    		if ((playlistFile.status == Playlist.PlaylistFile.FileStatus.PENDING) || (playlistFile.status == Playlist.PlaylistFile.FileStatus.RUNNING)) {
    			playlistFile.status = Playlist.PlaylistFile.FileStatus.CANCELLED;
    		}
    	}
    	if ((playlistBuilder != null) && ((playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.PENDING) || (playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.RUNNING))) {
    		playlistBuilder.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // --------------------
            // Load action
            // --------------------
            if ("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.action.LOAD".equals(action)) {
                // Set load playlist state
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.MAX_AGE_MILLISECS", android.text.format.DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and an ERROR
                // broadcast, without touching playlistFile.
                if ((filename != null) && (!"".equals(filename))) {
                	playlist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns null on cancel without setting a status, so this check
                // turns that case into CANCELLED_LOADING. It also overrides any status that
                // loadPlaylist did set.
                if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Notify that the playlist is loaded
                    if (playlist != null) {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.FILENAME", filename);
                        // currentPlaylist is replaced before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
                else {
                    // Notify that the playlist is not loaded
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells why nothing was loaded, as left by loadPlaylist: STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    bcastIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.STATUS", status.name());
                    bcastIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            }
            // --------------------
            // Expand action
            // --------------------
            else if ("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.action.EXPAND".equals(action)) {
                // Set expand playlist state
                setStatus(PlaylistStatus.EXPANDING);
            	// Works on whatever LOAD or an earlier EXPAND left in currentPlaylist. With none,
            	// control falls through to ERROR_EXPANDING with a null playlist id.
            	final Playlist playlist = currentPlaylist;
            	String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                	playlistId = playlist.id;
                    // Each of the four resource IDs defaults to 0 when its extra is missing; 0 is
                    // not a valid resource ID, so getStringArray would then throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename still passes this check and is rejected later by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Cancelled before expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the old playlist's id and folder and copies its
                            // title, image, description and icon, so only the tracks change.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.title = playlist.title;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.iconUrl = playlist.iconUrl;
                                expandedPlaylist = playlistBuilder.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancelled while expanding
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Set status & broadcast changes
                    if (expandedPlaylist != null) {
                    	// The status and AudioService are updated first. currentPlaylist is then
                    	// replaced before PLAYLIST_EXPANDED is sent, and the optional save runs
                    	// last, so its SAVING and SAVED statuses follow EXPANDED.
                    	setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Notify that the playlist is expanded
                        if (expandedPlaylist != null) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bcastIntent.putExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                }
            	// Else, if we reach here, then the playlist could not be expanded.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // --------------------
            // Save playlist action
            // --------------------
            else if ("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.action.SAVE".equals(action)) {
                // Set save playlist state
                setStatus(PlaylistStatus.SAVING);
                // Writes currentPlaylist; when none is loaded, savePlaylist reports ERROR_SAVING.
                final String filename = intent.getStringExtra("cloud.lornevia.quranabdullahaljuhani.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            }
            // Cancel action - do nothing here. Let onStartCommand() handle it.
            else if ("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
        return;
    }

    /**
     * Runs on the main thread for every start, ahead of the queued work, so a cancel can reach a
     * job while it runs. It sets the flag, marks the current file CANCELLED and cancels the
     * builder, then stops the service. The cancel intent is still passed to super and queued, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Handle cancel actions here directly within onStartCommand().
    	if ((intent != null) && ("cloud.lornevia.quranabdullahaljuhani.Podcast23991.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
    		cancelled = true;
    		if (playlistFile != null) {
    			playlistFile.status = Playlist.PlaylistFile.FileStatus.CANCELLED;
    		}
    		if (playlistBuilder != null) {
    			playlistBuilder.cancel();
    		}
    		// Stopping leads to onDestroy, which cancels any file or builder work still pending.
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
