/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. LOAD runs through loadPlaylist. EXPAND
 * builds a new playlist from the current one plus four string-array resources, and can then chain
 * into savePlaylist. SAVE writes the static currentPlaylist. Each step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so the static isLoading, isBusy and
 * isExpanding helpers can answer without a service instance. CANCEL is caught in onStartCommand on
 * the main thread and raises flags that the worker checks.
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

public class Audio542340_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. It is set by a successful load or expand, or
	 * by setCurrentPlaylist. While it is null, EXPAND ends in ERROR_EXPANDING and SAVE ends in
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;

	// actions taken by this class
	private static final String ACTION_PREFIX = "com.selratia.sada_najran.Audio542340.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// broadcasts sent within the application
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String STATUS = "STATUS";

	private static final String EXTRA_PREFIX = "com.selratia.sada_najran.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Holds the same text as EXTRA_PREFIX + "PLAYLIST_ID". All extras use a prefix without the
	 * Audio542340 segment that the action and broadcast names carry.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * It is never set back to false in an instance, so every later LOAD or EXPAND handled by the
	 * same instance reports a cancelled status.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by both load and save, which is why onDestroy looks at status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader pendingLoader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	private LocalBroadcastManager broadcaster = null; // used to send local broadcasts

	public Audio542340_PlaylistManager() {
		super("Audio542340_PlaylistManager");
	}

	/**
	 * The intent names this class explicitly, so it can only start this service.
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = null;
		intent = new Intent(ACTION_LOAD, null, ctx, Audio542340_PlaylistManager.class);
		if (intent != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 skips the age check
		}
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, or when an
	 * exception is caught. A cancel leaves status at LOADING, and onHandleIntent turns that into
	 * CANCELLED_LOADING. Example: with a max age of 86400000 and a file stamped 90000000 ms before
	 * now, the age 90000000 exceeds the limit, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist loadedPlaylist = null;
		long loadTimestamp = 0;
		long now = 0;

		// load the playlist from the given file
		pendingLoader = new Playlist.PlaylistLoader();
		if (pendingLoader != null) {
			try {
				// now is read before load runs, so the age is measured from the moment the load
				// began.
				now = System.currentTimeMillis();

				pendingLoader.load(this, filename);

				if (pendingLoader.isCancelled() || pendingLoader.hasFailed()) {
					// cancelled or failed, nothing more to do
					if (pendingLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				} else {
					loadTimestamp = pendingLoader.timestamp;
				}

				// check the age of the playlist and report if too stale
				long age = now - loadTimestamp;
				if (max_age_millisecs > 0) {
					// A negative age means the stored timestamp lies ahead of the clock; it is
					// also treated as stale.
					if (age < 0 || age > max_age_millisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				loadedPlaylist = pendingLoader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist before onHandleIntent publishes it in
				// currentPlaylist and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(loadedPlaylist);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the value setStatus persisted, using the same preference file. Mode 0 is MODE_PRIVATE.
	 * valueOf throws if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences("com.selratia.sada_najran.Audio542340.PlaylistManager", 0);

		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and goes straight to
	 * ERROR_SAVING with an error broadcast. broadcaster must already be set by onCreate.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		// check input
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			pendingLoader = new Playlist.PlaylistLoader(playlist);
			if (pendingLoader != null) {
				try {
					pendingLoader.save(this, filename);

					success = true;
					setStatus(PlaylistStatus.SAVED);

					// send broadcast of PLAYLIST_SAVED
					Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// success becomes true only after save returns, so an IOException lands here as well.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus called right afterwards from another component
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// write the status to persistent preferences
		SharedPreferences prefs = getSharedPreferences("com.selratia.sada_najran.Audio542340.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, status.name());

				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// send an error response broadcast
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		boolean loading = false;
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}

	/**
	 * LOADING does not count as busy; only SAVING and EXPANDING do.
	 */
	static boolean isBusy(ContextWrapper ctx) {
		boolean busy = false;
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			busy = true;
		}
		return busy;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// create a LocalBroadcastManager instance for sending local broadcasts
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading or expanding the playlist if appropriate
		if (status != PlaylistStatus.SAVING && pendingLoader != null && (pendingLoader.isRunning() || pendingLoader.isPending())) {
			pendingLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			boolean success = false;

			if (ACTION_LOAD.equals(action)) {
				// load the playlist itself
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; buildLoadIntent
				// always supplies 0.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				Playlist playlist = null;

				// check input
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, max_age_millisecs);
					// success means only "not cancelled". A null playlist with success goes to
					// PLAYLIST_NOT_LOADED, carrying STALE, NOT_FOUND or ERROR_LOADING.
					if (!cancelled && (pendingLoader == null || !pendingLoader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						success = true;
					}
				} else {
					// invalid input
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (!success) {
					// return cancellation response
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// send success response
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Assigned before the broadcast, so receivers calling
							// getCurrentPlaylist already get the new playlist.
							currentPlaylist = playlist; // static var -- publicize it

							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// send failure response
						Intent nolaodIntent = new Intent();
						nolaodIntent.setAction(PLAYLIST_NOT_LOADED);
						nolaodIntent.addCategory(Intent.CATEGORY_DEFAULT);
						nolaodIntent.putExtra(EXTRA_STATUS, status.name());
						nolaodIntent.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(nolaodIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// expand the playlist with the tracks from the given resource arrays
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
				// playlist during expansion.
				Playlist oldPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = "";
				boolean saveAfterExpanding = false;

				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is read only when a filename was given; otherwise
					// saveAfterExpanding stays false.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// check input
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						// do the expansion to new arrays
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								// Each id must name a string-array resource. An extra that is
								// missing leaves its id at 0.
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);

								// first inherit state of old playlist
								expander.currentIndex = oldPlaylist.getCurrentIndex();
								expander.currentPosition = oldPlaylist.currentPosition;
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;

								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Cancellation is checked after expansion and takes precedence over any
					// playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist here. currentPlaylist is switched
						// to the expanded one just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// send success response
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist; // static var -- publicize it

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(expandedIntent);
						}

						// The save runs after the expanded broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding == true) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// save the current playlist to the given file
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expand
	 * that is still running on the worker. The intent is still passed to super, queued, and later
	 * matched by the empty CANCEL branch in onHandleIntent. stopSelf then leads to onDestroy,
	 * which repeats the cancellation checks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int retVal;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// cancel loading or expanding the playlist if appropriate
				cancelled = true;
				if (pendingLoader != null) {
					pendingLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		retVal = super.onStartCommand(intent, flags, startId);

		return retVal;
	}
}
