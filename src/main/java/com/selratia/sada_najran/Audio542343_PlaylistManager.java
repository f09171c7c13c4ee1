/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file through a
 * Playlist.PlaylistLoader, rejects it when older than a maximum age, and publishes it as the
 * static current playlist. EXPAND builds a new playlist around the current one from four
 * string-array resources and may then save it. SAVE writes the current playlist to a file.
 * Progress is kept in a volatile field and a private preference that the static helpers query,
 * while a CANCEL intent flags the worker from onStartCommand.
 */
package com.selratia.sada_najran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists on a background 
 * thread.
 * 
 * On completion of loading, expanding or saving, we dispatch local broadcast Intents so that the 
 * rest of the app can respond as necessary. 
 * 
 * A CANCEL Intent asks any load, expand or save that is in progress to stop. 
 * 
 */

public class Audio542343_PlaylistManager extends IntentService {

    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel the loader or
     * expander the worker thread is using; volatile makes each reassignment visible across the
     * threads. Each new load, save or expand replaces the relevant field.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;


    /**
     * Shared with other components through the static accessors; LOAD and EXPAND replace it on
     * success, and SAVE and EXPAND read it as their input.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * report this field, so callers set the status before sending them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread between steps, hence
     * volatile.
     */
    private volatile boolean cancelled;


    public Audio542343_PlaylistManager() {
        super(Audio542343_PlaylistManager.class.getSimpleName());
    }


    /**
     * Also used as the name of the private SharedPreferences file that holds the STATUS key.
     */
    static final String PREFIX = "com.selratia.sada_najran.Audio542343.PlaylistManager.";
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String EXTRA_FILENAME = "com.selratia.sada_najran.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.selratia.sada_najran.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILES_RES_ID = "com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Public, unlike PREFIX, so code outside the package can match the action names built from it.
     */
    public static String getActionPrefix() {
        return Audio542343_PlaylistManager.PREFIX;
    }


    /**
     * Creates & returns a PlaylistManager LOAD Intent
     * 
     * @param context A context to use to create the Intent
     * @param filename The playlist file to be loaded
     * 
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542343_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so the file loads
        // however old it is; without this extra, onHandleIntent would apply its 24-hour default
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }


    /** 
     * Sets a shared preference to mark what our current status is. 
     * 
     */

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so it holds the new value even when the preferences or editor
        // are unavailable; commit writes synchronously, so a getStatus call made afterwards reads
        // the new name.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", status.name());
        editor.commit();
    }


    /**
     * Reads the persisted status written by the last setStatus call; returns UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * EXPANDING counts here as well as in isSavingOrExpanding, so both helpers report true while
     * an expand runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before any broadcast, since every broadcast in this class goes through this
        // app-local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Sends ACTION_ERROR with the current status name; the filename and playlist id extras are
     * added only when non-null, so receivers must treat either as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // Outcome code: 0 saved, 1 input rejected (null playlist, null or empty filename), 2 write
        // failed with IOException. Any non-zero value takes the error branch below; for example an
        // empty filename leaves it at 1, giving ERROR_SAVING and an error broadcast carrying that
        // empty filename.
        int failed = 1;

        if (playlist != null && filename != null && !"".equals(filename)) {
    
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the given playlist so save can write it; keeping it in the field
            // lets a CANCEL reach it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    failed = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = 2;
                }
            }
        }

        if (failed == 0) {
            Intent savedIntent = new Intent();
            savedIntent.setAction(ACTION_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Set only by the catch blocks so that the status write for an exception happens once,
        // after the try.
        PlaylistStatus exitStatus = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before load() so the age is measured against when loading started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Returns null; a failed load is marked ERROR_LOADING, a cancelled one is
                    // marked by the caller.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;

                // If it has gone stale, don't load it (no maximum age means it never goes stale)
                } else {
                    // Worked example with the 24-hour default of 86400000 ms: a file stamped 25
                    // hours before now gives an age of 90000000, which exceeds the limit, so the
                    // status becomes STALE and null is returned. A timestamp later than now gives
                    // a negative age and is treated as stale too.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMilliSecs > 0) {
                        if (age < 0 || age > maxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    // Not stale, keep going
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation and publishes it as currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to map a missing file to NOT_FOUND instead of ERROR_LOADING.
                exitStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                exitStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (exitStatus != null) {
                setStatus(exitStatus);
            }
        }

        return playlist;
    }


    @Override
    public void onDestroy() {
        // A save in progress is left running; only a pending or running load is marked cancelled.
        // The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                                    && (playlistLoader.isPending() || playlistLoader.isRunning()
            )) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null
                            && (playlistExpander.isPending() || playlistExpander.isRunning()
        )) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy instead of waiting its turn. The intent is still passed to super,
        // and onHandleIntent does nothing for this action.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            final Playlist playlist;

            // Status is set before the filename is checked, so a rejected request moves from
            // LOADING straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 24 hours
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            } else {
                playlist = loadPlaylist(fileName, maxAgeMillisecs);
            }

            // A load counts as cancelled if the CANCEL flag is set or either worker reports
            // cancellation; the expander field may still hold one from an earlier EXPAND in this
            // service instance. A cancelled load broadcasts an error even if a playlist was read.
            if (   !cancelled
                && (playlistLoader == null || !playlistLoader.isCancelled())
                && (playlistExpander == null || !playlistExpander.isCancelled()
            )) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    // A null playlist here follows outcomes such as NOT_FOUND, STALE or
                    // ERROR_LOADING, and the status name in the broadcast tells receivers which
                    // one occurred.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = null;
            Playlist expandedPlaylist = null;
            String filename = null;
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            // Zero is also the default for each resource id extra read below.
            filesResId = titlesResId = descriptionsResId = trackTypesResId = 0;
            boolean saveAfterExpanding = false;

            originalPlaylist = currentPlaylist;
            if (originalPlaylist != null) {
                String playlistId = originalPlaylist.id;

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only an empty filename turns saving off; a null filename keeps the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);

                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title and copies
                        // its description and artwork path, so the expanded playlist keeps those
                        // values.
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = originalPlaylist.description;
                            playlistExpander.artworkPath = originalPlaylist.artworkPath;
                            // expand receives the four resource arrays, and build returns the
                            // playlist that will replace the current one.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before success, so an expand cancelled midway reports
                // CANCELLED_EXPANDING with the original id even if a playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist, before currentPlaylist is replaced
                    // by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // With a save requested, the status passes through EXPANDED, then SAVING, then
                    // SAVED or ERROR_SAVING, and a second broadcast follows the EXPANDED one.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_CANCEL.equals(action)) {
            // handled through onStartCommand()
        }
    }

}
