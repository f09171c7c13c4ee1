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

// An IntentService subclass for handling asynchronous task requests in
// a service on a separate worker thread. To use this service, send an intent
// containing actions and any additional information required for the action.
// The action is dispatched and handled in onHandleIntent().
public class Audio542344_PlaylistManager extends IntentService {
    // Available actions which manager will attempt
    private final static String AC = "com.selratia.sada_najran.Audio542344.PlaylistManager.action."; // Action
    
    // Accept custom intent filters to load, expand and save playlist
    static final String ACTION_LOAD = AC + "LOAD";
    static final String ACTION_EXPAND = AC + "EXPAND";
    static final String ACTION_SAVE = AC + "SAVE";
    static final String ACTION_CANCEL = AC + "CANCEL";
    
    // Prefix of action and broadcast intent filters to establish unique names broadcast
    static final String PF = "com.selratia.sada_najran.Audio542344.PlaylistManager."; // Prefix
    
    // Broadcast actions and categories
    private final static String BC = PF + "broadcast."; // Broadcast
    static final String BC_PLAYLIST_LOADED = BC + "PLAYLIST_LOADED";
    static final String BC_PLAYLIST_NOT_LOADED = BC + "PLAYLIST_NOT_LOADED";
    static final String BC_PLAYLIST_EXPANDED = BC + "PLAYLIST_EXPANDED";
    static final String BC_PLAYLIST_SAVED = BC + "PLAYLIST_SAVED";
    static final String BC_ERROR = BC + "ERROR";
    
    // Intent extras
    static final String EX = "com.selratia.sada_najran.PlaylistManager.extra."; // Extra
    static final String EX_STATUS = EX + "STATUS";
    static final String EX_FILENAME = EX + "FILENAME";
    static final String EX_PLAYLIST_ID = EX + "PLAYLIST_ID";
    static final String EX_MAX_AGE_MILLISECS = EX + "MAX_AGE_MILLISECS";
    static final String EX_FILES_RES_ID = EX + "FILES_RES_ID";
    static final String EX_TITLES_RES_ID = EX + "TITLES_RES_ID";
    static final String EX_DESCRIPTIONS_RES_ID = EX + "DESCRIPTIONS_RES_ID";
    static final String EX_TRACK_TYPES_RES_ID = EX + "TRACK_TYPES_RES_ID";
    static final String EX_SAVE_AFTER_EXPANDING = EX + "SAVE_AFTER_EXPANDING";
    
    // Preferences
    private final static String PR = "com.selratia.sada_najran.Audio542344.PlaylistManager"; // Preferences
    private final static String PR_STATUS = "STATUS";
    
    // Default values
    private final static String PR_STATUS_DEFAULT = PlaylistStatus.UNKNOWN.name();
    
    // Default maximum age in milliseconds that we should accept loading a playlist
    private final static long MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;
    
    // The current playlist
    private static Playlist currentPlaylist;
    
    // Objects required to support load, save and expand operations
    private volatile Playlist.PlaylistLoader loader; // Loader and saver
    private volatile Playlist.PlaylistExpander expander; // Expander for adding on new track data
    
    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * This is volatile because it is written on the main thread in onStartCommand and read on the
     * worker thread in onHandleIntent. Nothing resets it, so it stays set for the life of this
     * instance.
     */
    private volatile boolean cancelled; // Cancel loading
    
    // Handler for broadcast messages
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     */
    public Audio542344_PlaylistManager() {
        // This name is used for the worker thread that runs onHandleIntent.
        super("Audio542344_PlaylistManager");
    }
    
    /**
     * Creates an intent that will request LOAD
     * @param c The context
     * @param filename The filename to use when loading the playlist
     */
    static Intent createLoadIntent(Context c, String filename) {
        // Build broadcast intent
        Intent result = new Intent(ACTION_LOAD);
        result.setClass(c, Audio542344_PlaylistManager.class); // Need context and the class object
        // Create extra for the playlist filename that we should open
        result.putExtra(EX_FILENAME, filename);
        // Set max age milliseconds
        result.putExtra(EX_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    /**
     * Load a playlist from the filename specified in extras
     * @param filename The filename for the playlist
     * @param maxAgeMillis If larger than 0 then fails if the file is older than this number of milliseconds
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            // New modified state
            PlaylistStatus nms;
            try {
                long loadStart = System.currentTimeMillis();
                // Try and load...
                loader.load(this, filename); // Should block until loaded but maybe loading was cancelled?
                // Did we cancel?
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from when this load started, not from when it finished,
                    // so slow parsing does not count against the playlist.
                    long age = loadStart - loader.timestamp;
                    // A negative age means the saved timestamp lies in the future, and it is
                    // treated as stale too. Example: with a max age of 86,400,000 and a file saved
                    // two days before loadStart, age = 172,800,000, which exceeds the limit, so
                    // STALE is set and null is returned.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        // The saved playlist is assumed too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // OK, new playlist
                    result = loader.getPlaylist(this);
                    // Indicate loaded and fresh
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result); // Notify listeners that new playlist ready
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Cancelled or canceling returns nothing
                return result;
            } catch (FileNotFoundException e1) {
                nms = PlaylistStatus.NOT_FOUND; // File not found
            } catch (IOException e2) {
                e2.printStackTrace();
                nms = PlaylistStatus.ERROR_LOADING; // Error loading or parsing file
            }
            // This is reached only after an exception. The cancelled and successful paths return
            // from inside the try block.
            setStatus(nms);
        }
        return result;
    }
    
    /**
     * The status is read from SharedPreferences rather than from the instance field, so other
     * components can query it without a service instance. If no status was ever stored, this
     * returns UNKNOWN. The stored string must be a PlaylistStatus name, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PR, Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains(PR_STATUS))) {
            String r = sp.getString(PR_STATUS, PR_STATUS_DEFAULT);
            // The default value is unused here, because contains() has already confirmed that the
            // key exists.
            result = PlaylistStatus.valueOf(r);
        }
        return result;
    }
    
    /**
     * @return True if we are busy expanding a playlist
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus ms = getStatus(c);
        return ms == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @return True if busy loading or expanding
     */
    static boolean isBusyLoading(ContextWrapper c) {
        PlaylistStatus ms = getStatus(c);
        return (ms == PlaylistStatus.LOADING ) ||
                (ms == PlaylistStatus.EXPANDING );
    }
    
    /**
     * @return True if busy saving or expanding
     */
    static boolean isBusySaving(ContextWrapper c) {
        PlaylistStatus ms = getStatus(c);
        return ms == PlaylistStatus.SAVING ||
                (ms == PlaylistStatus.EXPANDING );
    }

    public static String getPrefix() {
        return PF;
    }
    
    /**
     * The field is static, so it is shared by every instance of this service and by other
     * components in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist; // This may be loaded/expanded during main activity loading
    }
    
    /**
     * Saves rp to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING followed by an error broadcast.
     */
    private void savePlaylist(Playlist rp, String filename) {
        if ((rp != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(rp);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                // Indicate playlist saved
                Intent intent = new Intent();
                intent.setAction(BC_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EX_FILENAME, filename); // The filename may be needed by subscribers
                localBroadcastManager.sendBroadcast(intent);
                
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Fall through to broadcast error
            }
        }
        // This is shared by the invalid-argument path and the IOException fall-through.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast error
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        // Update status
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PR, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PR_STATUS, status.name());
                // commit writes synchronously, so the status is persisted before the following
                // broadcast is sent. Static readers such as getStatus then see the new value.
                spe.commit();
            }
        }
    }
    
    /**
     * EX_STATUS carries the status that was set just before this call, so callers must call
     * setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BC_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EX_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EX_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EX_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
        
    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created here because broadcasts are sent from onHandleIntent, which always runs after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /*
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // When we are destroyed cancel expander and loader
        // Destroy loader unless saving
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                // Set loader cancelled state
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Destroy expander
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a 
     * worker thread that runs independently from other application logic.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     *          This may be null if the service is being restarted after
     *          its process has gone away.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent can occur when the process restarts the service, and it is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EX_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EX_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                
                // Loading without a filename fails immediately, with ERROR_LOADING and an error
                // broadcast.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast error
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist rp = loadPlaylist(filename, maxAgeMillis);
                
                // ignore cancelled
                if ((cancelled) || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Broadcast error
                    broadcastError(filename, null);
                    return;
                } else if (rp != null) {
                    // Notify loaded
                    if (rp != null) {
                        // Broadcast load complete
                        Intent bintent = new Intent();
                        bintent.setAction(BC_PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is published before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = rp; // This may be loaded/expanded during main activity loading
                        bintent.putExtra(EX_FILENAME, filename); // The filename and pid may be needed by subscribers
                        bintent.putExtra(EX_PLAYLIST_ID, rp.id);
                        localBroadcastManager.sendBroadcast(bintent);
                    }
                    return;
                }
                // Broadcast load failed
                Intent bintent = new Intent();
                bintent.setAction(BC_PLAYLIST_NOT_LOADED);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                bintent.putExtra(EX_STATUS, status.name());
                bintent.putExtra(EX_FILENAME, filename); // The filename may be needed by subscribers
                localBroadcastManager.sendBroadcast(bintent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get playlist to operate on via member var
                Playlist lp = currentPlaylist; // Long lived member variable so take local copy
                if (lp == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast error
                    broadcastError(null, null);
                    return;
                }
                // The id is captured here so that the cancel and error broadcasts below can carry
                // it.
                String lpid = lp.id;
                // Get resource ids...
                int filesArrayId = intent.getIntExtra(EX_FILES_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EX_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EX_DESCRIPTIONS_RES_ID, 0);
                int typesArrayId = intent.getIntExtra(EX_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EX_FILENAME);
                // An empty filename disables saving. A null filename does not, so savePlaylist
                // receives it, rejects it and broadcasts ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EX_SAVE_AFTER_EXPANDING, false);
                
                // LOAD RESOURCES, INITIATE EXPANDER, ADD TRACKS
                Playlist rp = null;
                // The cancel flag is checked before any resources are read. After that, only the
                // expander's own cancelled state is checked.
                if (cancelled) {
                    // When playlist cancelled do nothing
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast error
                    broadcastError(null, lp.id);
                } else if (lp != null) {
                    // Get resources
                    Resources r = getResources(); // Need resources to get these
                    if (r != null) {
                        // Initiate expander
                        expander = new Playlist.PlaylistExpander(lp.id, lp.title);
                        // ... and populate with tracks
                        if (expander != null) {
                            String[] tracks = r.getStringArray(filesArrayId);
                            String[] titles = r.getStringArray(titlesArrayId);
                            String[] descriptions = r.getStringArray(descriptionsArrayId);
                            String[] types = r.getStringArray(typesArrayId);
                            
                            Playlist.PlaylistExpander ex = expander;
                            ex.description = lp.description;
                            ex.category = lp.category;
                            
                            rp = ex.expand(tracks, titles, descriptions, types).build(); // Playlist is transient
                        }
                    }
                }
                
                // If cancelled shortcut out
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast error
                    broadcastError(null, lpid);
                    return;
                } else if (rp != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(rp);
                    // Notify expanded
                    if (rp != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(BC_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = rp; // This may be loaded/expanded during main activity loading
                        bintent.putExtra(EX_PLAYLIST_ID, rp.id);
                        localBroadcastManager.sendBroadcast(bintent);
                    }
                    
                    // Save expanded playlist if requested
                    if (save) {
                        savePlaylist(rp, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast error
                    broadcastError(null, lpid);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // This status is set again inside savePlaylist once its arguments are validated.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EX_FILENAME));
                
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel must be handled here because onStartCommand runs on the main thread.
            // onHandleIntent runs intents one at a time, so a queued cancel would only be seen
            // after the running load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                // Set to true when cancelling
                cancelled = true;
                // Destroy partial loader
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Destroy partial expander
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once the queued intents are done. onDestroy then also cancels
                // the loader and the expander.
                stopSelf();
            }

        }
        // The cancel intent is still passed on and queued. It reaches the empty CANCEL branch in
        // onHandleIntent after any work already waiting.
        return super.onStartCommand(intent, flags, startId);
    }
}
