/*
 * Plays one track at a time from a Playlist with a single MediaPlayer and reports state,
 * now-playing text, track, seek position and errors as local broadcasts. onStartCommand dispatches
 * the start actions. play() releases the old player, builds a new one and prepares it
 * asynchronously. onPrepared, onCompletion and onError act only when the callback comes from the
 * current player. A PLAY naming a playlist other than the one held records that id, sends the load
 * PendingIntent and waits. The static instance lets deliver() hand loaded or expanded playlists to
 * the service on the main thread, where playlistArrived starts the waiting track.
 */
package com.selratia.sada_najran;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets from the playlist's folder, remote files and
 * live streams. Screens bind to it and start it with its actions; it tells them what happens
 * through local broadcasts. A PLAY for a playlist it does not hold waits until that playlist's
 * manager has loaded it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState sends the constant's name() in EXTRA_STATE, so renaming a constant changes what the
     * broadcasts carry.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * These are the actions onStartCommand handles; the public get...Action methods return them to
     * callers outside the package.
     */
    static final String ACTION_PLAY = "com.selratia.sada_najran.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.selratia.sada_najran.audio.action.PAUSE";
    static final String ACTION_STOP = "com.selratia.sada_najran.audio.action.STOP";
    static final String ACTION_NEXT = "com.selratia.sada_najran.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.selratia.sada_najran.audio.action.PREVIOUS";

    /**
     * The track index, playlist id, manager prefix, title and load intent are read from PLAY
     * intents. Player type is read from every start command and echoed in state broadcasts. The
     * remaining extras ride on the service's own broadcasts.
     */
    static final String EXTRA_TRACK_INDEX = "com.selratia.sada_najran.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.selratia.sada_najran.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.selratia.sada_najran.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.selratia.sada_najran.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.selratia.sada_najran.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.selratia.sada_najran.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.selratia.sada_najran.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.selratia.sada_najran.extra.ERROR_MESSAGE";

    /**
     * Every broadcast goes out through send(), which adds CATEGORY_DEFAULT, so receivers' filters
     * must include that category.
     */
    static final String BROADCAST_STATE_CHANGED = "com.selratia.sada_najran.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.selratia.sada_najran.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.selratia.sada_najran.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.selratia.sada_najran.broadcast.ERROR";

    /** The running service, for the playlist managers' notifications. */
    private static volatile AudioService instance;

    /** Track index that a PLAY waiting for its playlist starts at. */
    public int startIndex;
    /** Whether a playlist arriving from its manager starts the waiting PLAY. */
    private boolean autoResume;
    /**
     * Non-null only while a PLAY waits for this playlist id. play, stop, the playlist's arrival, a
     * cancelled load intent and a manager failure broadcast each clear it.
     */
    private String pendingPlaylistId;
    /**
     * At most one is registered at a time; listenToManager replaces it and onDestroy unregisters
     * it.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * Bound to the main looper so deliver(), called from any thread, runs playlistArrived on the
     * main thread alongside the player callbacks and start commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * Kept from the last start command that carried EXTRA_PLAYER_TYPE; starts at 0.
     */
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // deliver() reads this; onDestroy clears it first, so playlists that arrive after
        // destruction are dropped.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // A null prefix only unregisters the manager receiver.
        listenToManager(null);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing.
        if (intent != null && intent.getAction() != null) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // PAUSE acts only while playing; during Preparing it is ignored and the track
                // still starts when prepared.
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // When advance() returns false, nothing changes and the current track keeps going.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                // play() runs whatever previous() did, so the track at the resulting index
                // restarts from its beginning.
                if (playlist != null) {
                    playlist.previous();
                    play(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    /** A manager has read a playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Both notifications go through deliver(); the service reacts only if a PLAY is waiting
        // for that playlist's id.
        deliver(playlist);
    }

    /** A manager has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        // Reading instance once into a local keeps the null check and the use on the same object
        // even if onDestroy runs meanwhile.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    private void playlistArrived(Playlist arrived) {
        // A playlist with another id, or one arriving when nothing waits, is ignored, so repeated
        // deliveries after the first are dropped.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(arrived.id)) {
            return;
        }
        pendingPlaylistId = null;
        // waitForPlaylist sets autoResume to true. A setAutoResume(false) call before arrival
        // makes the arrival only end the wait, without taking the playlist.
        if (autoResume) {
            playlist = arrived;
            play(startIndex);
        } else {
            setState(PlayerState.Stopped);
        }
    }

    private void onPlay(Intent intent) {
        // Without EXTRA_TRACK_INDEX, the index is the held playlist's current index, or 0 when
        // none is held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For example, holding playlist "a": a PLAY with id "b" waits, while a PLAY with no id or
        // with id "a" resumes or plays.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
        } else if (state == PlayerState.Paused && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            play(index);
        }
    }

    /**
     * Without the playlist (its screen is gone), the PLAY asks the playlist's manager to load it and
     * plays once it arrives; the manager's failure broadcasts end the wait.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // The old track stops at once, but the held playlist stays until the requested one
        // arrives.
        release();
        pendingPlaylistId = playlistId;
        startIndex = index;
        autoResume = true;
        // The title from the intent stands as now-playing text while waiting; it may be null.
        setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        setState(PlayerState.Preparing);
        // The receiver is registered before the load intent is sent, so a failure broadcast sent
        // in response cannot be missed.
        listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // With no load intent, nothing is requested. State stays Preparing until a matching
        // playlist is delivered, a manager failure broadcast comes or another action clears the
        // wait.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                setState(PlayerState.Stopped);
            }
        }
    }

    private void listenToManager(String prefix) {
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        if (prefix != null) {
            // The prefix is joined with no separator. For example, prefix "x." listens for
            // "x.broadcast.PLAYLIST_NOT_LOADED" and "x.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Ends whatever wait is pending without checking which playlist the broadcast
                    // concerns; with no wait it does nothing.
                    if (pendingPlaylistId != null) {
                        pendingPlaylistId = null;
                        setState(PlayerState.Stopped);
                    }
                }
            };
            broadcaster.registerReceiver(managerReceiver, filter);
        }
    }

    private void play(int index) {
        // Releasing first and clearing the wait means a later arrival of an older requested
        // playlist cannot restart playback.
        release();
        pendingPlaylistId = null;
        // An invalid index only sets Stopped; the service keeps running and currentItem keeps its
        // earlier track.
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlayerState.Stopped);
            return;
        }
        // The index is stored before the item is read, and TRACK_CHANGED goes out before the text
        // and Preparing broadcasts.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(currentItem.title);
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or null
                // folder gives "a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    // MediaPlayer allows the descriptor to be closed as soon as setDataSource
                    // returns, so the finally block closes it right away.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                // Remote files and live streams are both opened from their URL string.
                player.setDataSource(currentItem.uri);
            }
            // Preparation runs asynchronously; onPrepared starts playback.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already released or replaced by play() fail this identity check
        // and are ignored.
        if (mp == player) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // At a track's end, the playlist chooses the next track; when it has none, stop() also
        // stops the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** The current track cannot be played: stop, then say so in the ERROR broadcast. */
    private void fail() {
        release();
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        // Shows the title, or the uri when the title is empty. currentItem is always set by play()
        // before a player exists to fail.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_unable_to_play,
                TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title));
        send(intent);
    }

    private void stop() {
        release();
        pendingPlaylistId = null;
        setState(PlayerState.Stopped);
        // stopSelf does not destroy the service while clients are still bound.
        stopSelf();
    }

    /**
     * Safe to call repeatedly; it does nothing once the player is null.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist also keeps the state, so a screen holding that playlist can read it.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Whether the track is played over the network. */
    public boolean isStreaming() {
        return state != PlayerState.Stopped && currentItem != null && currentItem.isRemote();
    }

    /** Whether a track is prepared (playing or paused). */
    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in the track in milliseconds, or -1 without a track. */
    public int getPosition() {
        // Playing and Paused are only set once a player is prepared, so checking hasTrack keeps
        // these calls off a null or unprepared player.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        // Without a track the seek is ignored. The broadcast carries the requested msec, not the
        // position the player reaches.
        if (hasTrack()) {
            player.seekTo(msec);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, msec);
            send(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the modes read as sequential and off.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is stored on the playlist, so it goes with that playlist; without one it is
        // dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
