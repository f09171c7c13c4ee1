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
 * This service manages all playlist-related tasks: loading, expanding, saving.
 * It is designed to perform tasks on demand and stop itself when idle.<br/><br/> 
 * 
 * The current status is kept in shared preferences, 
 * and results and errors are broadcast through the local broadcast manager.
 */
public class Audio542333_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus keeps it in step with the "STATUS" preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a CANCEL in onStartCommand and read by the worker thread in
	 * onHandleIntent; once true it stays true for this instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Held in a field so that onStartCommand and onDestroy can mark a running load as CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	//instance of the Local Broadcast Manager, used for sending all messages from the PlaylistManager
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Creates an instance.
	 */
	public Audio542333_PlaylistManager() {
		super("Audio542333_PlaylistManager");
	}
	
	/**
	 * Creates an intent that the client activity can use 
	 * to trigger the loading of a playlist.
	 * @param from the context making the call
	 * @param filename the playlist filename; 
	 * @return ready intent to trigger the action
	 */
	static Intent createLoadIntent(final Context from, final String filename) {
		// Requests built here always carry a maximum age of 0, so any file age is accepted; an
		// intent without that extra falls back to 86400000 ms (24 hours) in onHandleIntent.
		Intent loadIntent = new Intent("com.selratia.sada_najran.Audio542333.PlaylistManager.action.LOAD", 
				  null, from, Audio542333_PlaylistManager.class);
		loadIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME",  filename);
		loadIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Static, so it is shared by all instances of the service and outlives each one;
	 * onHandleIntent replaces it after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Loads the playlist file and builds 
	 * an appropriate Playlist instance, unless the file is older than the given maximum age.
	 * @param filename the full name of the input file
	 * @param maxAgeInMillisecs the maximum age of playlist 
	 * in milliseconds; zero or less means any age is accepted 
	 * @return the desired playlist, or <code>null</code> in case of an error, 
	 * a stale playlist or a cancellation
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
		
		Playlist playlist = null;
		
		if ( (loader = new Playlist.PlaylistLoader()) != null ) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename); 
				// A cancelled or failed load returns null; a failed one is marked ERROR_LOADING,
				// a cancelled one is marked by onHandleIntent.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with a maximum age of 86400000, a file stamped 90000000 ms ago is
				// STALE, and so is one stamped in the future (age below zero).
				long age = now - loader.timestamp;
				if ((maxAgeInMillisecs > 0) && (age < 0 || age > maxAgeInMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service hears of the load before the PLAYLIST_LOADED broadcast
					// goes out from onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * This is a convenience method that retrieves the current status via shared preferences.
	 * @param cw context wrapper from which to get the shared preferences
	 * @return the desired status instance or UNKNOWN if not found
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pmPreferences = cw.getSharedPreferences(
				"com.selratia.sada_najran.Audio542333.PlaylistManager", Context.MODE_PRIVATE);
		if ((pmPreferences != null)
				&& pmPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException when the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(
					pmPreferences.getString("STATUS", 
											PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * This is a convenience method that allows all callers to ensure 
	 * they get the right prefix for their actions.
	 * @return the appropriate prefix
	 */
	public static String getActionPrefix() {
		return "com.selratia.sada_najran.Audio542333.PlaylistManager.";
	}
	
	/**
	 * Sets the playlist held in memory as the current one.
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio542333_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the file with the given name. <br/><br/>
	 * 
	 * This method will replace a previously existing file with the same name!
	 * @param playlistToSave the playlist to save
	 * @param filename the full name of the output file
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		boolean success = false;
		
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			// A save reached from EXPAND passes through here, so the stored status moves from
			// EXPANDED to SAVING.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction("com.selratia.sada_najran.Audio542333.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
				// PLAYLIST_SAVED is sent only after save returned without an IOException.
				broadcaster.sendBroadcast(bcastIntent);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Every failure path ends here, including a null playlist or an empty filename, so callers
		// always get either PLAYLIST_SAVED or an ERROR broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pmPreferences = getSharedPreferences(
				"com.selratia.sada_najran.Audio542333.PlaylistManager", MODE_PRIVATE);
		if (pmPreferences != null) {
			SharedPreferences.Editor ed = pmPreferences.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so any status reader sees the new value right after
				// this returns; the worker thread can afford the wait.
				ed.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String id) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.selratia.sada_najran.Audio542333.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the field as last set, so call setStatus before broadcasting so the receiver
		// sees the right cause.
		bcastIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcastIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			bcastIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(bcastIntent);
	}
	
	/**
	 * Returns the playlist currently held in memory.
	 * @return the current playlist or null if none is set
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This is a convenience method that tests whether 
	 * playlist expansion is in progress. 
	 * @param cw context wrapper from which to get the shared preferences
	 * @return true if the playlist is being expanded
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * This is a convenience method that tests whether 
	 * loading or expansion is in progress. 
	 * @param cw context wrapper from which to get the shared preferences
	 * @return true if the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * This is a convenience method that tests whether 
	 * the playlist is being saved or expanded. 
	 * @param cw context wrapper from which to get the shared preferences
	 * @return true if the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // Get the LocalBroadcastManager instance  
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is still preparing or loading
		// is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		// The cancel flags are set before the superclass shuts down the worker.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if ("com.selratia.sada_najran.Audio542333.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
			// Without a MAX_AGE extra the limit is one day; createLoadIntent always sends 0, which
			// means any age.
			long maxAge = intent.getLongExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after the load, so a cancel that arrives during the load replaces any loaded
			// result with CANCELLED_LOADING.
			if (cancelled || ((loader != null) && loader.isCancelled()) || 
					((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.selratia.sada_najran.Audio542333.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success; a stale or failed load
					// leaves the previous one in place.
					currentPlaylist = playlist;
					bcastIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
					bcastIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(bcastIntent);
				}
			}
			else {
				Intent bcastIntent = new Intent();
				bcastIntent.setAction("com.selratia.sada_najran.Audio542333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The receiver learns why nothing was loaded (STALE, NOT_FOUND, ERROR_LOADING or
				// still LOADING) from this status.
				bcastIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", status.name());
				bcastIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(bcastIntent);
			}
		} 
		else if ("com.selratia.sada_najran.Audio542333.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = Audio542333_PlaylistManager.currentPlaylist;
			Playlist expandedPlaylist = null;
			String currentPlaylistId = null;
			// A resource id of 0 is kept when an extra is absent; getStringArray then throws
			// Resources.NotFoundException.
			int filesId = 0;
			int titlesId = 0;
			int descriptionsId = 0;
			int trackTypesId = 0;
			boolean saveAfterExpanding = false;
			String filename = null;
			
			if (playlistToExpand != null) {
				currentPlaylistId = playlistToExpand.id;
				
				filesId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				filename = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
				
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = intent.getBooleanExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
										&& !"".equals(filename);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				}
				else {
					Resources resources = null;
					if ((playlistToExpand != null) 
							&& ((resources = getResources()) != null) 
							&& ((expander = new Playlist.PlaylistExpander(
									playlistToExpand.id, playlistToExpand.title)) != null)) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						expander.source = playlistToExpand.source;
						expander.artworkPath = playlistToExpand.artworkPath;
						expander.description = playlistToExpand.description;
						expander.category = playlistToExpand.category;
						expandedPlaylist = expander.expand(
								files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// a cancelled expansion is reported only when there was a playlist to expand
			if ((playlistToExpand != null) && (expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Passes the expanded playlist to the audio service.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.selratia.sada_najran.Audio542333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					bcastIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcaster.sendBroadcast(bcastIntent);
				}

				// Saving runs only after EXPANDED has been broadcast, so a failed save ends the
				// request with status ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}

			return;
		} 
		else if ("com.selratia.sada_najran.Audio542333.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audio542333_PlaylistManager.currentPlaylist, 
					intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME"));
		} 
		else if ("com.selratia.sada_najran.Audio542333.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive: sets a flag that 
	 * instructs the instance to abandon all operations, 
	 * cancels the running loader and expander and stops the service.
	 * @return the value returned by the superclass
	 */
	@Override 
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		// Handled here on the main thread because onHandleIntent runs requests one at a time, so a
		// queued CANCEL would only be seen after the current work ends.
		if ((intent != null) && "com.selratia.sada_najran.Audio542333.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
			if (expander != null) {
				expander.cancel(); 
			}
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
