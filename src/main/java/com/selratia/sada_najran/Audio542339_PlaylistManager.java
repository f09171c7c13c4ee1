/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. One static current playlist is shared by all of them: a LOAD stores
 * it, an EXPAND replaces it with a version built from four resource string arrays and may then
 * save it, and a SAVE writes it to a file. Every step records a status both in a field and in
 * SharedPreferences, so other components can query it through readStatus without binding. A CANCEL
 * is handled on the main thread in onStartCommand, which sets volatile flags that the worker
 * checks after loading or expanding.
 */
package com.selratia.sada_najran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selratia.sada_najran.Playlist.PlaylistExpander;
import com.selratia.sada_najran.Playlist.PlaylistLoader;
import com.selratia.sada_najran.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542339_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "com.selratia.sada_najran.Audio542339.PlaylistManager.";

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Static, so it outlives any one service instance. EXPAND and SAVE read it, so a LOAD or
	 * setCurrentPlaylist must come first, or they fail with ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String EXTRA_PREFIX = "com.selratia.sada_najran.PlaylistManager.extra.";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker. broadcastError reports this in-memory value, not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only onStartCommand assigns this, and only to true. Nothing here clears it, so it stays set
	 * for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in a field so that a cancel or onDestroy on the main thread can reach the load or save
	 * running on the worker.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	private static final String PREFS_NAME = "com.selratia.sada_najran.Audio542339.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * The status is written with commit rather than apply. The write is therefore finished before
	 * the next step, and a readStatus from another component right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			// The stored string must be one of the PlaylistStatus names, or valueOf throws.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and as saving in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	public Audio542339_PlaylistManager() {
		super("Audio542339_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
		// the worker is still busy, instead of waiting in the queue. The CANCEL intent is still
		// passed to super, so it is queued and later reaches onHandleIntent, which does nothing
		// with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is 86400000 ms, one day. buildLoadIntent passes 0, and
				// loadPlaylist then skips the age check.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// All three cancel sources are checked. The expander may be one left over from
					// an earlier EXPAND on this same instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Playlist loaded successfully
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Playlist did not load successfully
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// User cancelled loading or expanding playlist
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// LOAD PLAYLIST BUT NO FILENAME GIVEN
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else {

// EXPAND PLAYLIST

				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist unexpanded = currentPlaylist;
					if (unexpanded != null) {
						final String playlistId = unexpanded.id;
						// A missing id gives 0. The getStringArray calls below use these ids, so
						// callers must supply all four.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename also passes the first test. savePlaylist then rejects it
						// and reports ERROR_SAVING after a successful expansion.
						final boolean saveAfterExpanding = (!"".equals(saveToFile)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						if (cancelled) {
							// EXPANDING WAS CANCELLED
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, unexpanded.id);
							playlist = null;
						} else if (unexpanded != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander gets the id and title at construction and the other
								// metadata by field copy, so the built playlist keeps the metadata
								// of the playlist it replaces.
								expander = new PlaylistExpander(unexpanded.id, unexpanded.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									expander.basePath = unexpanded.basePath;
									expander.artworkPath = unexpanded.artworkPath;
									expander.description = unexpanded.description;
									expander.category = unexpanded.category;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						// Checked after expand returns, because a cancel from onStartCommand can
						// arrive while expansion is running.
						if (expander != null && expander.isCancelled()) {
							// EXPANDING WAS CANCELLED
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (playlist != null) {
							// EXPANSION COMPLETED SUCCESSFULLY
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist, and is called before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// Status moves EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							// Receivers therefore get the EXPANDED broadcast before any save
							// result.
							if (saveAfterExpanding) {
								savePlaylist(playlist, saveToFile);
							}
						} else {
							// EXPANDING FAILED
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						// EXPANDING FAILED BECAUSE GIVEN UNEXPANDED PLAYLIST WAS NOT FOUND
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {

// SAVE PLAYLIST

					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// With no current playlist, or a missing filename, this ends in
						// ERROR_SAVING and an error broadcast.
						savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					}
				}
			}
			if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename and no IOException; it then
	 * sets SAVED and sends BROADCAST_PLAYLIST_SAVED. Every other path ends in ERROR_SAVING plus
	 * broadcastError. The loader is stored in the shared field, where onDestroy and a cancel can
	 * see it.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers set the status first, so EXTRA_STATUS names the specific failure, for example
	 * CANCELLED_EXPANDING or ERROR_LOADING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save in progress keeps running;
		// a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file is not added to the
				// age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING. onHandleIntent
				// then sees the cancelled loader and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// loading was cancelled or failed
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// With a limit of 86400000 and a timestamp 90000000 ms old, the age exceeds the
				// limit and the result is STALE. A timestamp in the future gives a negative age
				// and is also STALE. A limit of 0 or below accepts any age.
				long age = timeNow - loader.timestamp;
				if ((maxAgeMilliSecs > 0) && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent stores the result in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio542339_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so any readable saved playlist is
		// accepted.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}
}
