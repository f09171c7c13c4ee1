/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving it. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static query
 * methods can read progress from any context without a service reference. Results leave as local
 * broadcasts, and successful loads and expansions also replace the static currentPlaylist that
 * other code reads through the static accessors. CANCEL is acted on in onStartCommand on the main
 * thread, because queued intents wait behind the running job; it sets flags that the worker checks
 * after loading or expanding.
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

public class Audio542331_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service instance and is shared with callers in the same process.
	 */
	private static          Playlist      currentPlaylist;

	/**
	 * Mirrors the value persisted by setStatus; broadcastError and broadcastPlaylistNotLoaded read
	 * it to tell receivers why a job ended.
	 */
	private volatile         PlaylistStatus status             = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Held so a cancel request arriving on another thread can mark the running loader as
	 * cancelled.
	 */
	private volatile         Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private          LocalBroadcastManager  broadcaster;
    
	public Audio542331_PlaylistManager() {
		super("Audio542331_PlaylistManager");
	}
	
	/**
	 * Matches the prefix of the action strings used throughout this service.
	 */
	public static String getActionPrefix() {
		return "com.selratia.sada_najran.Audio542331.PlaylistManager.";
	}
	


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs before the intent is queued, so cancellation takes effect while a job is still
    	// running; the CANCEL intent is still queued afterwards and ignored by onHandleIntent.
    	if (intent != null) {
    		String  action = intent.getAction();
    		if ("com.selratia.sada_najran.Audio542331.PlaylistManager.action.CANCEL".equals(action)) {
    			this.cancelled = true;
    			if (this.loader != null) {
    				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// While saving, the loader is left untouched so a write in progress is not marked
    	// cancelled.
    	if (this.status != PlaylistStatus.SAVING &&
    		this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
    		this.expander.cancel();
    	}
    	super.onDestroy();
    }

    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Expansion counts as loading too, so callers waiting for a playlist also wait during
     * EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING ||
    		   status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING ||
    		   status == PlaylistStatus.EXPANDING;
    }


    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any readable saved playlist
     * is accepted.
     */
    static Intent createLoadIntent(
    	Context context,
    	String  playlistFilename
    ) {
    	Intent  intent = new Intent("com.selratia.sada_najran.Audio542331.PlaylistManager.action.LOAD", null, context, Audio542331_PlaylistManager.class);
    	intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", playlistFilename);
    	intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }

    
    /**
     * Reads the persisted status, so it works from any ContextWrapper; it returns UNKNOWN when
     * nothing has been stored yet. setStatus stores only enum names, so valueOf gets a known
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus		status = PlaylistStatus.UNKNOWN;
		SharedPreferences   prefs = context.getSharedPreferences("com.selratia.sada_najran.Audio542331.PlaylistManager", MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
		Playlist 	playlist = null;
		Playlist	expandedPlaylist;

    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.selratia.sada_najran.Audio542331.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String	filename = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
    			// This default only applies when the extra is missing; createLoadIntent always
    			// supplies 0.
    			long maxAgeMillis = intent.getLongExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    	    	// A null or empty filename skips loading and is reported as ERROR_LOADING.
    	    	if (filename != null && filename.equals("") == false) {
    		        playlist = loadPlaylist(filename, maxAgeMillis);
    	    		// Cancellation is checked after loading returns, so a cancelled job reports
    	    		// CANCELLED_LOADING even if a playlist was read.
    	    		if (cancelled ||
    	    			this.loader != null && this.loader.isCancelled() ||
    	    			this.expander != null && expander.isCancelled()) {
    	    			setStatus(PlaylistStatus.CANCELLED_LOADING); 
    	    			broadcastError(filename, null);
    	    		} else {
    	    			// On a null result, the status set inside loadPlaylist (STALE, NOT_FOUND,
    	    			// ERROR_LOADING) travels in the broadcast.
    	    			if (playlist != null) {
    		    			// Successfully loaded playlist
    	    				broadcastPlaylistLoaded(playlist, filename);
    	    			} else {
    	    				broadcastPlaylistNotLoaded(filename);
    	   	    		}
    	    		}
    	    	} else {
    	    		setStatus(PlaylistStatus.ERROR_LOADING);
    	    		broadcastError(filename, null);
    	    	}
    		} else if ("com.selratia.sada_najran.Audio542331.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
        		expandedPlaylist = null;
    			playlist = currentPlaylist;
    			if (playlist != null) {
    				String							playlistId = playlist.id; 
	        		// Each resource id defaults to 0 when its extra is absent.
	        		int								filesResId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int								titlesResId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int								descriptionsResId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int								trackTypesResId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String							filename = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
	        		// Saving is requested only when the caller asks for it and the filename is not
	        		// the empty string.
	        		boolean							saveAfterExpanding = !"".equals(filename) &&
	        															 intent.getBooleanExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    	    	if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
	        			broadcastError(null, playlist.id);
	    	    	} else {
	            		final Resources	resources = this.getResources();
	            		if (playlist != null && resources != null) {
	            			// Published through the field before expanding so onStartCommand can
	            			// cancel it mid-run.
	            			this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	            			if (expander != null) {
		            			String[]	filenames = resources.getStringArray(filesResId);
		            			String[]	titles = resources.getStringArray(titlesResId);
		            			String[]	descriptions = resources.getStringArray(descriptionsResId);
		            			String[]	trackTypeCodes = resources.getStringArray(trackTypesResId);
		            			// The expanded playlist keeps the source playlist's paths,
		            			// description and category; only the tracks come from the four
		            			// resource arrays.
		            			expander.basePath = playlist.basePath;
		            			expander.artworkPath = playlist.artworkPath;
		            			expander.description = playlist.description;
		            			expander.category = playlist.category;
		    		            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypeCodes).build();
	            			}
	                	}
	    	    	}
	    	    	// Checked even on the cancelled path above, where expander may still hold an
	    	    	// earlier job's instance.
	    	    	if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
	        			broadcastError(null, playlistId);
	    	    	} else {
	    	    		if (expandedPlaylist != null) {
	    	    			// Successfully expanded playlist
	    		            setStatus(PlaylistStatus.EXPANDED);
	    		    		// The service, the broadcast and currentPlaylist get the expanded one.
	    		    		AudioService.onPlaylistExpanded(expandedPlaylist);
	    		            broadcastPlaylistExpanded(expandedPlaylist);
		    		    	// Saving happens after the expanded broadcast, so receivers see
		    		    	// EXPANDED before the status moves to SAVING.
		    		    	if (saveAfterExpanding) {
		    		    		savePlaylist(expandedPlaylist, filename);
		    		    	}
	    	    		} else {
	    	    			setStatus(PlaylistStatus.ERROR_EXPANDING); 
	    	    			broadcastError(null, playlistId);
	    	   	    	}
	    	    	}
    			} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING); 
        			broadcastError(null, null);
    			}
    		} else if ("com.selratia.sada_najran.Audio542331.PlaylistManager.action.SAVE".equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever currentPlaylist holds at that moment; savePlaylist reports
    			// ERROR_SAVING if it is null.
    			savePlaylist(currentPlaylist, intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME"));
    		} else if ("com.selratia.sada_najran.Audio542331.PlaylistManager.action.CANCEL".equals(action)) {
    			// Cancellation is handled in onStartCommand
    		}
    	}
    }


    private Playlist loadPlaylist(
    	String		filename,
    	long		maxAgeMillis
    ) {
        Playlist	playlist = null;
        
		// Load playlist
    	this.loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// Taken before the load so file reading time does not count toward the playlist's
	    		// age.
	    		long  timestamp = System.currentTimeMillis();	
	    		loader.load(this, filename);
	    		if (loader.isCancelled() == false && loader.hasFailed() == false) {	
	        		// Age of the stored playlist. For example, with now 1000, stored 400 and
	        		// maxAgeMillis 500, the age is 600 and the result is STALE.
	        		long  timestampDiffMillis = timestamp - loader.timestamp;
	        		// A negative age, meaning a stored time in the future, is treated as stale
	        		// unless the age check is off.
	        		if (maxAgeMillis <= 0 ||
	        			(timestampDiffMillis >= 0 && timestampDiffMillis <= maxAgeMillis)) {
			    		playlist = loader.getPlaylist(this); 
			    		setStatus(PlaylistStatus.FRESH);
			    		// The service is told only about fresh playlists; stale ones are not
			    		// returned.
			    		AudioService.onPlaylistLoaded(playlist);
	        		} else {
	        			setStatus(PlaylistStatus.STALE);
	        		}
	    		} else {
	    			setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch(FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch(IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
        return playlist;    	
    }

    
    /**
     * Sets SAVED and broadcasts on success; a null playlist, null or empty filename, or an
     * IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(
    	Playlist	playlist,
    	String		filename
    ) {
    	if (playlist != null) {
    		if (filename != null && filename.equals("") == false) {
	    		setStatus(PlaylistStatus.SAVING);
	    		this.loader = new Playlist.PlaylistLoader(playlist);
		    	if (loader != null) {
			    	try {
			    		loader.save(this, filename);
			            setStatus(PlaylistStatus.SAVED);
			            broadcastPlaylistSaved(filename);
			            // Returning here skips the error status and broadcast at the end.
			            return;
			    	} catch(IOException e) {
			    		e.printStackTrace();
			    	}
		    	} else {
		    		return;
		    	}
    		}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent			intent = new Intent();
        intent.setAction("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is updated here rather than in onHandleIntent, so it changes at the
        // moment receivers are notified.
        currentPlaylist = playlist;
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(intent);    	
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent			intent = new Intent();
        intent.setAction("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);    	
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent			intent = new Intent();
        intent.setAction("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
    	intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(intent);    	
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent			intent = new Intent();
        intent.setAction("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);    	
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent			intent = new Intent();
        intent.setAction("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);    	
    }
    
    /**
     * commit writes synchronously, so getStatus called from another context right after this sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences 	prefs = getSharedPreferences("com.selratia.sada_najran.Audio542331.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor	editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
}
