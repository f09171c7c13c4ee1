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
 * An {@link IntentService} helper that loads, expands and saves a
 * {@link Playlist} in the background, and sends broadcasts to the Activities
 * upon completion. See {@link #load(Context, String)}.
 * <p/>
 */
public class Audio542335_PlaylistManager extends IntentService {

    // Action names
    private static final String ACTION_LOAD = "com.selratia.sada_najran.Audio542335.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selratia.sada_najran.Audio542335.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selratia.sada_najran.Audio542335.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.selratia.sada_najran.Audio542335.PlaylistManager.action.CANCEL";
    
    // Intent extras
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.selratia.sada_najran.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.selratia.sada_najran.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so a playlist loaded or expanded by one service instance is still visible to later
     * instances and to callers of getCurrentPlaylist. Null until the first successful load or
     * expansion.
     */
    private static Playlist currentPlaylist = null; // The Playlist loaded most recently

	/**
	 * Volatile because onDestroy and onStartCommand read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset, so the cancel stays in effect
     * for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;

    /**
     * Constructor
     */
    public Audio542335_PlaylistManager() {
        // Worker thread name passed to IntentService; all intents are handled one at a time on
        // this thread.
        super("Audio542335_PlaylistManager");
    }

    /**
     * Get the prefix for action names in intents sent by this class.
     * This is useful if Activities need to build their own intents with these
     * actions.
     * 
     * @return A String representing the prefix for these actions.
     */
    static public String getActionPrefix() {
        // The trailing dot lets callers append "broadcast.X". Dropping the dot gives the
        // SharedPreferences file name used by getStatus and setStatus.
        return "com.selratia.sada_najran.Audio542335.PlaylistManager.";
    }

    /**
     * Get the status of the most recent playlist operation.
     * 
     * @param contextWrapper ContextWrapper A ContextWrapper, or Activity, or
     * Application, whose SharedPreferences will be queried
     * 
     * @return The status of the most recent playlist operation
     */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returned when no operation has stored a status yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same file name and mode as setStatus, or the status written by the service
        // is never found here.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), 
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
	        if (sharedPrefs.contains("STATUS")) {
	        	// The stored text is an enum name written by setStatus, so valueOf maps it back to
	        	// the same constant.
	        	status = PlaylistStatus.valueOf(
	        			sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
		}
        return status;
	}
	
    /**
     * Builds an Intent that starts this service to load a Playlist from
     * internal storage. The resulting {@link Playlist} is sent to an
     * Activity using a broadcast. The maximum age is set to 0, so the
     * loaded Playlist is never treated as stale.
     * <p/>
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent load(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
        		Audio542335_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcasts an error condition back to an Activity.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        // Receivers must register for the action prefix plus "broadcast.ERROR" to hear about any
        // failed or cancelled operation.
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so setStatus must be called before this method to
		// report the right cause.
		intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
		if (playlistId != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Called when the service starts
     */
	@Override
	public void onCreate() {
		super.onCreate();
        // Set here rather than in the constructor because a Context is needed, and the service is
        // only usable as a Context after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /*
     * Stop playlist expansion thread before stopping service
     */
    @Override
    public void onDestroy() {
        // Only cancel if not saving playlist
        if(status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish so the file is not left half written. The
            // expander below is cancelled whatever the status.
            if (playlistStorage != null 
            		&& (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions. Once processing is complete,
     * we send a broadcast back to an Activity with the result.
     *
     * @param rawIntent Intent A partially populated Intent
     */
    @Override
    protected void onHandleIntent(Intent rawIntent) {
        Playlist playlist = null;

        // Only handle well formed Intents
        if (rawIntent != null) {
            final String action = rawIntent.getAction();
            // Every branch below sets a status first, so the broadcasts and SharedPreferences show
            // what is running or how it ended.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = rawIntent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAgeMillis = rawIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    // Load playlist from internal storage
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrived during loading is checked first, so its result is
                    // reported as CANCELLED_LOADING even if a playlist was read.
                    if(cancelled 
                		    || (playlistStorage != null && playlistStorage.isCancelled())
                    		    || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Notify the Activity through a broadcast
                        if (playlist != null) {
                            if(playlist != null) {
                                // Send a broadcast back to the Activity
                                Intent intent = new Intent();
                                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                intent.putExtra(EXTRA_FILENAME, filename);
                                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent);
                            }
                        } else {
                            // Can't load playlist
                            Intent intent = new Intent();
                            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING)
							// tells the receiver why nothing was loaded.
							intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion only works on the playlist left by an earlier load or expansion. If
                // there is none, it reports ERROR_EXPANDING with no id.
                Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist != null) {
                	// Kept so error broadcasts can name the original playlist even after a new
                	// expander exists.
                	String oldPlaylistId = oldPlaylist.id;
                	boolean saveAfterExpanding = false; // Default
                	
                    // A missing extra gives 0 here, which is passed to getStringArray as a
                    // resource id.
                    final int filesResId = rawIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = rawIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = rawIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = rawIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = rawIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test and can enable saving. savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    if(!"".equals(filename)) {
                    	saveAfterExpanding = rawIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // Expand Playlist if it hasn't been cancelled and the
                    // Resources are available
                    Resources resources = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if(oldPlaylist != null) {
                        resources = getResources();
                        if(resources != null) {
                            // Get the resource IDs, and build the Playlist expander
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] audioFileNames = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Load required properties into playlistExpander
                                playlistExpander.currentIndex = oldPlaylist.getCurrentIndex();
                                playlistExpander.currentPosition = oldPlaylist.currentPosition;
                                playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                                playlistExpander.repeatMode = oldPlaylist.repeatMode;

                                // Do the actual expansion
                                playlist = playlistExpander.expand(audioFileNames, trackTitles, 
                                                     trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // published even if it produced a playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        // Send a broadcast back to the Activity
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static current playlist only after a successful,
                            // uncancelled expansion.
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        
                        // The save runs on this same worker thread before the next queued intent,
                        // and the save sends its own SAVED or error broadcast.
                        if(saveAfterExpanding) {
                            // Chain to save
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);                    
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);            
            	final String filename = rawIntent.getStringExtra(EXTRA_FILENAME);
            	// Save to internal storage
            	savePlaylist(Audio542335_PlaylistManager.getCurrentPlaylist(), filename);
        	} else if (ACTION_CANCEL.equals(action)) {
        	    // Cancellation is handled in onStartCommand
			}
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the running task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only handle well formed Intents
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super and queued. onHandleIntent ignores
                // it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tries to load a previously saved {@link Playlist} from internal storage.
     * If it can't find one, or if it's "stale", it returns null.
     * 
     * @param filename String The name of the file from which to load a
     * {@link Playlist}
     * @param maxAgeMillis long (milliseconds) The maximum age of the
     * {@link Playlist} that we'll accept as current; 0 or less accepts any age.
     * @return {@link Playlist} or null The loaded Playlist, or null
     */
    private Playlist loadPlaylist(String filename, 
    		long maxAgeMillis) {
        Playlist playlist = null;

        this.playlistStorage = new Playlist.PlaylistLoader();
        if(playlistStorage != null) {
        	try {
            	// The time is taken before the load, so the time spent loading does not count
            	// toward the playlist's age.
            	long currentTimeMillis = System.currentTimeMillis();

                // Load the Playlist from internal storage.
                playlistStorage.load(this, filename);
                if(playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	return playlist;
                } else {
                    // Make sure it isn't stale
                    long ageMillis = currentTimeMillis - playlistStorage.timestamp;
                    // A save time in the future (negative age) also counts as stale. Example: with
                    // a 1-day limit, a file saved 25 h ago is stale, and one saved 23 h ago is
                    // fresh.
                    if(maxAgeMillis > 0
                    		&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    
                    // Store the loaded playlist
            		playlist = playlistStorage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
            		
                    // Set the current playlist
            		AudioService.onPlaylistLoaded(playlist);
        	    }
	    		
        	} catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from read errors, and the
                // method returns null.
                setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
    	return playlist;
    }
    
    /**
	 * Saves a {@link Playlist} to internal storage.
	 * 
	 * @param playlist {@link Playlist} The {@link Playlist} to be saved
	 * @param filename String The name of the file to which to save the
	 * {@link Playlist}
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {
        if (playlist != null
    		    && filename != null
                && !"".equals(filename)) {
            // While the status is SAVING, onDestroy does not cancel the loader.
            setStatus(PlaylistStatus.SAVING);

            // Save playlist to internal storage.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if(playlistStorage != null) {
                try {
    					playlistStorage.save(Audio542335_PlaylistManager.this, 
    					        filename);

    					setStatus(PlaylistStatus.SAVED);

    					// Notify the Activity through a broadcast
    					Intent intent = new Intent();
    					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    					intent.addCategory(Intent.CATEGORY_DEFAULT);
    					intent.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(intent);
					// Returning early skips the shared error path below, which handles bad
					// arguments and IOException alike.
					return;
                } catch (IOException e) {
    					e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);        
	}

	/**
	 * Set the status of the most recent playlist operation in
	 * SharedPreferences, so it can be queried in Activities.
	 * 
	 * @param status
	 *            The status of the most recent playlist operation
	 */
	private void setStatus(PlaylistStatus status) {
    	// The field is updated first so broadcastError in this thread reports the new value even
    	// before the preference is written.
    	this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), 
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
	    	SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so an Activity that receives the broadcast
				// afterwards can read this status through getStatus.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the {@link Playlist} that was most recently loaded.
	 * 
	 * @return The {@link Playlist} last loaded, or null, if none has been
	 * loaded yet
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the {@link Playlist} that's thought to be loaded.
	 * 
	 * @param playlist
	 *            The {@link Playlist} that should be considered loaded
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Checks if status is equal to {@code EXPANDING}.
     *
     * @return True if {@link #status} is equal to {@code EXPANDING}.
     */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These checks read the status stored in SharedPreferences, not the field, so they work
		// from other components without a service instance.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    /**
     * Checks if status is equal to {@code LOADING} or {@code EXPANDING}.
     *
     * @return True if {@link #status} is equal to {@code LOADING} or
     * {@code EXPANDING}.
     */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING
    	        || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if status is equal to {@code SAVING} or {@code EXPANDING}.
     *
     * @return True if {@link #status} is equal to {@code SAVING} or
     * {@code EXPANDING}.
     */
	static boolean isSaving(ContextWrapper contextWrapper) {
	    PlaylistStatus status = getStatus(contextWrapper);
	    return status == PlaylistStatus.SAVING
	            || status == PlaylistStatus.EXPANDING;
	}
}
