/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the work from
 * the action of each queued intent. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences through setStatus, so other components can query it with readStatus
 * and the is* helpers. The current playlist lives in a static field that a successful LOAD or
 * EXPAND replaces and that EXPAND and SAVE read, so one of those (or setLoadedPlaylist) must come
 * first. Outcomes go out as local broadcasts carrying filename, playlist id or status extras.
 * CANCEL is caught in onStartCommand on the main thread and cancels the running loader or
 * expander.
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
 * An {@link IntentService} subclass for load, save and expand playlists
 * in the background.
 */
public class Audio542334_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * mirrors the value persisted under "STATUS".
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so that a cancel from onStartCommand or onDestroy on the main thread reaches the
	 * loader the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so no handler may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio542334_PlaylistManager() {
		super("Audio542334_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 switches off the age check in loadPlaylist, whereas an intent without the
	 * extra gets the 24-hour default.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.selratia.sada_najran.Audio542334.PlaylistManager.action.LOAD", null,
				context, Audio542334_PlaylistManager.class);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Static, so it outlives this service instance and is shared with whatever calls
	 * getLoadedPlaylist or setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Returns null when the playlist is stale, missing, unreadable or cancelled; each failure
	 * except cancellation records its own status, and onHandleIntent handles a cancelled load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		try {
			this.loader = new Playlist.PlaylistLoader();
			if(this.loader != null) {
				long startTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// For example, with startTime 90,000,000, timestamp 1,000,000 and the
					// 86,400,000 ms default, the age is 89,000,000 and the playlist counts as
					// stale; a negative age means a timestamp in the future and is treated the
					// same way.
					long ageMilliSecs = startTime - this.loader.timestamp;
					if((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
						// Max age defined and the playlist is too old or invalid.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist before onHandleIntent publishes the
					// static field and the broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if(this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} // END of if()
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any component; a stored
	 * string that is not an enum name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				contextWrapper.getSharedPreferences(
						"com.selratia.sada_najran.Audio542334.PlaylistManager",
						Context.MODE_PRIVATE);
		if((preferences != null) && preferences.contains("STATUS")) {
			String statusString =
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.selratia.sada_najran.Audio542334.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saving goes through a PlaylistLoader wrapped around the playlist; a null playlist or a null
	 * or empty filename fails at once with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if(this.loader == null) { return; }

		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent notificationIntent = new Intent();
			notificationIntent.setAction("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_SAVED");
			notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notificationIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
			this.broadcastManager.sendBroadcast(notificationIntent);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated before the write and commit() writes synchronously, so both
	 * broadcastError and other components see the new status straight away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.selratia.sada_najran.Audio542334.PlaylistManager",
				Context.MODE_PRIVATE);
		if(preferences == null) { return; }
		SharedPreferences.Editor editor = preferences.edit();
		if(editor != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	/**
	 * The STATUS extra is taken from the field, so callers set the status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.ERROR");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null) {
			notificationIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			notificationIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(notificationIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns true if the stored status says that a playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status says that a playlist is being
	 * loaded or expanded.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		// EXPANDING counts here and in isSaving, so during an expansion both helpers return true.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status says that a playlist is being
	 * saved or expanded.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, while the expander is cancelled whatever the status.
		if((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if(this.loader.isRunning() || this.loader.isPending()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} // END of if()
		} // END of if()
		if((this.expander != null) &&
				(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) { return; } // null-check of parameter
		final String action = intent.getAction();
		if("com.selratia.sada_najran.Audio542334.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename =
					intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
			final long maxAgeMilliSecs =
					intent.getLongExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS",
							(24L * 3600000));
			if((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after the load returns, so a cancel wins even over a successful load: the
			// playlist is dropped and the static field keeps its old value.
			if(this.cancelled ||
					((this.loader != null) && this.loader.isCancelled()) ||
					((this.expander != null) && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null) {
				// Obtaining the playlist worked.
				if(playlist != null) {
					// Send broadcast back to the UI thread.
					Intent notificationIntent = new Intent();
					notificationIntent.setAction("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_LOADED");
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so receivers that call
					// getLoadedPlaylist get this playlist.
					loadedPlaylist = playlist;
					notificationIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
					notificationIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(notificationIntent);
				}
			} else {
				// Send broadcast back to the UI thread.
				Intent notificationIntent = new Intent();
				notificationIntent.setAction("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist recorded, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				notificationIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", this.status.name());
				notificationIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(notificationIntent);
			}
		} else if("com.selratia.sada_najran.Audio542334.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// This local shadows the static field for the rest of the EXPAND branch.
			final Playlist loadedPlaylist = getLoadedPlaylist();
			if(loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = loadedPlaylist.id;
			// Each ID defaults to 0 when the extra is missing, and each is later passed to
			// getStringArray, so callers supply all four.
			final int filesResourceId =
					intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResourceId =
					intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResourceId =
					intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResourceId =
					intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename =
					intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off, but a null filename gets through this check and
			// then fails inside savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpanding =
					("".equals(filename) == false) &&
					intent.getBooleanExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			if(this.cancelled) {
				// Don't start anything.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
			} else if(loadedPlaylist != null) {
				Resources resources = getResources();
				if(resources != null) {
					this.expander = new Playlist.PlaylistExpander(
							loadedPlaylist.id, loadedPlaylist.title);
					if(this.expander != null) {
						final String[] files = resources.getStringArray(
								filesResourceId);
						final String[] titles = resources.getStringArray(
								titlesResourceId);
						final String[] descriptions = resources.getStringArray(
								descriptionsResourceId);
						final String[] trackTypes = resources.getStringArray(
								trackTypesResourceId);
						// Metadata is copied from the loaded playlist so the expanded one keeps
						// its description, category, source and version.
						this.expander.description = loadedPlaylist.description;
						this.expander.category = loadedPlaylist.category;
						this.expander.source = loadedPlaylist.source;
						this.expander.version = loadedPlaylist.version;
						expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Catches a cancel that arrived during expand(); the playlist id was captured earlier
			// so the error broadcast can still name it.
			if((this.expander != null) && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService, the static field and the broadcast all use the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// Send broadcast back to the UI thread.
				if(expandedPlaylist != null) {
					Intent notificationIntent = new Intent();
					notificationIntent.setAction("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// From here on a SAVE intent writes the expanded playlist, not the one
					// originally loaded.
					Audio542334_PlaylistManager.loadedPlaylist = expandedPlaylist;
					notificationIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(notificationIntent);
				}
				if(saveAfterExpanding) {
					// Runs after the EXPANDED broadcast, so the final status becomes SAVED or
					// ERROR_SAVING instead of EXPANDED.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if("com.selratia.sada_najran.Audio542334.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again or, on bad input, ERROR_SAVING; setting it here first
			// makes isSaving true as soon as the intent is handled.
			setStatus(PlaylistStatus.SAVING);
			Playlist loadedPlaylist = null;
			if(Audio542334_PlaylistManager.loadedPlaylist != null) {
				loadedPlaylist = Audio542334_PlaylistManager.loadedPlaylist;
			}
			String filename = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
			savePlaylist(loadedPlaylist, filename);
		} else if("com.selratia.sada_najran.Audio542334.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a CANCEL can stop work already
		// under way on the worker thread. The intent is still passed to super, which queues it,
		// and onHandleIntent then ignores it. stopSelf leads to onDestroy, which cancels again.
		if((intent != null) &&
				("com.selratia.sada_najran.Audio542334.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if(this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
