/*
 * Drives one MediaPlayer for the playlist's current track. onStartCommand turns PLAY, PAUSE and
 * STOP intents into play, pause and stop, and play picks a cached file or the URL and prepares the
 * player asynchronously. The player's listeners then start playback, move on to the next track or
 * drop the player on error. setState is the single place where state changes; it mirrors the state
 * into the playlist and broadcasts STATE_CHANGED. The static instance lets the playlist manager
 * hand in reloaded playlists, which are applied on the main thread.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist on a MediaPlayer: the downloaded file when the download cache
 * (audio_cache.dat) has one, else the URL streamed. Started with the audio.action intents, and bound
 * (ServiceBinder) by the screens that show its state. Every state change is broadcast locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "cloud.lornevia.quranabdullahaljuhani.";
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The live instance, for the playlist manager's static notifications. */
    private static volatile AudioService instance;

    public int playerType;
    public volatile PlayerState state = PlayerState.Stopped;
    /** Index in the playlist of the track the player is on, -1 before any. */
    public int trackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean prepared;
    private boolean playingLocal;
    private int seekPosition;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if ((PREFIX + "audio.action.PLAY").equals(action)) {
            // A PLAY without PLAYER_TYPE or TRACK_INDEX keeps the service's current value, so a
            // bare PLAY replays or resumes the current track; SEEK_TO defaults to the start.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            if (playlist == null) {
                // Started by a PLAY alone (an autoplay intent): the app's current playlist
                playlist = Podcast23991_PlaylistManager.getCurrentPlaylist();
            }
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", trackIndex),
                    intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0));
        }
        else if ((PREFIX + "audio.action.PAUSE").equals(action)) {
            // Only a Playing player pauses. A PAUSE while Preparing is ignored, and playback still
            // starts once the player is prepared.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        }
        else if ((PREFIX + "audio.action.STOP").equals(action)) {
            stop();
        }
        // START only creates the service
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A new instance may already have set the field in its own onCreate, so only this instance
        // clears it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * A running service that holds the same playlist and is not playing takes the new one. The
     * playlist manager calls this from its worker thread, so it is done on the main thread.
     */
    private static void takePlaylist(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // Any state but Playing accepts the new playlist, Paused included, and
                // prepare(true) then carries the player's track index and state into it.
                if (service != null && newPlaylist != null && newPlaylist.isSamePlaylist(service.playlist) &&
                        !service.isPlaying()) {
                    service.setPlaylist(newPlaylist);
                    service.prepare(true);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Readies the playlist for a PLAY. With updatePlaylist, the playlist gets the player's track
     * index and state when it holds the track the player is on, else no current track, Stopped.
     */
    public void prepare(boolean updatePlaylist) {
        if (updatePlaylist && playlist != null) {
            // Say trackIndex is 2 and the new playlist's item 2 matches currentItem by URL and
            // title: currentIndex becomes 2 and state copies the player's, for instance Paused. If
            // the tracks moved so that item 2 differs, currentIndex is -1 and state is Stopped.
            boolean onTrack = (currentItem != null && currentItem.isSameAs(playlist.getItem(trackIndex)));
            playlist.currentIndex = (onTrack ? trackIndex : -1);
            playlist.state = (onTrack ? state : PlayerState.Stopped);
        }
    }

    /**
     * Plays the playlist's item at index from seekTo ms. A Paused player on that item and source
     * resumes; anything else starts a new player.
     */
    private void play(int index, int seekTo) {
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        if (item == null) {
            return;
        }
        String localPath = findLocalPath(item.fileUrl);
        // Resuming needs the same index, the same track and the same source. If the file was
        // downloaded or deleted in the meantime, the presence of localPath no longer matches
        // playingLocal, and a new player is built on the other source.
        if (state == PlayerState.Paused && index == trackIndex && item.isSameAs(currentItem) &&
                (localPath != null) == playingLocal) {
            // A player paused at 61000 ms that gets SEEK_TO 0 seeks back to the start; a PLAY that
            // passes the current position resumes in place.
            if (seekTo != player.getCurrentPosition()) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlayerState.Playing);
            return;
        }

        // The old player is released before its fields are replaced. This also resets prepared to
        // false, so position and length read as unknown until onPrepared.
        releasePlayer();
        trackIndex = index;
        currentItem = item;
        playlist.currentIndex = index;
        playingLocal = (localPath != null);
        seekPosition = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlayerState.Preparing);
        try {
            player.setDataSource(playingLocal ? localPath : item.fileUrl);
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // A bad source or an illegal state thrown here takes the same path as a playback
            // error: stop, then an ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The downloaded file of the URL, or null when the download cache has none.
     */
    private static String findLocalPath(String fileUrl) {
        // Only a map registered under audio_cache.dat is consulted, so when none is registered
        // every track streams.
        AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILE);
        if (cache != null && fileUrl != null && cache.hasLocalFile(fileUrl)) {
            String path = cache.getLocalPath(fileUrl);
            // The cache can still list a file that has been removed from storage; checking the
            // disk makes such a track stream instead of failing.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Only a length of 0 is filled in. MediaPlayer reports milliseconds, so 215400 ms is
        // stored as 215 s.
        if (currentItem.duration == 0) {
            // The item the playlist and the screens share gets the length the player found
            currentItem.duration = player.getDuration() / 1000;
        }
        // A position asked for while preparing, stored by play or seekTo, is applied before start
        // so that playback begins there.
        if (seekPosition > 0) {
            player.seekTo(seekPosition);
        }
        player.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With trackIndex 3, item 4 plays next when the playlist says 4 is valid. TRACK_CHANGED
        // goes out before play, so listeners learn the new index before its STATE_CHANGED.
        int next = trackIndex + 1;
        if (playlist != null && playlist.isValidIndex(next)) {
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", next));
            play(next, 0);
        }
        else {
            stop();
        }
    }

    /**
     * The player is dropped: Stopped, then ERROR.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR"));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // CURRENT_ITEM is null when no track has been played yet, for example when a STOP arrives
        // first.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Moves a prepared player to position ms (a preparing one moves there once prepared) and
     * broadcasts POSITION_CHANGED.
     */
    public void seekTo(int position) {
        // Before onPrepared the position is only stored, to be applied once the player is
        // prepared; POSITION_CHANGED goes out either way.
        if (prepared) {
            player.seekTo(position);
        }
        else {
            seekPosition = position;
        }
        if (currentItem != null) {
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.FILE", currentItem.fileUrl)
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return (prepared ? player.getCurrentPosition() : -1);
    }

    /** Length in ms, 0 when no track is prepared. */
    public int getDuration() {
        return (prepared ? player.getDuration() : 0);
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isReady() {
        return prepared;
    }

    public boolean isStreaming() {
        // Both of these read false when Stopped, so a playingLocal value left over from a finished
        // track does not count.
        return state != PlayerState.Stopped && !playingLocal;
    }

    public boolean isPlayingLocal() {
        return state != PlayerState.Stopped && playingLocal;
    }

    /**
     * The item the player is on; an empty one before any, so callers may read its fields.
     */
    public AudioItem getCurrentItem() {
        // A fresh empty item is returned each time and never stored, so writing to it changes
        // nothing.
        return (currentItem != null ? currentItem : new AudioItem());
    }

    public PlayerState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }
}
