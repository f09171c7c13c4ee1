/*
 * Runs playlist jobs in the background: it loads a playlist from a file, expands the current
 * playlist from string-array resources, and saves it, handling the queued LOAD, EXPAND and SAVE
 * intents one at a time on the IntentService worker thread. CANCEL is acted on in onStartCommand
 * on the main thread, by setting flags and cancelling the live loader or expander that the worker
 * checks after its step. Each stage writes a PlaylistStatus both to a volatile field and to shared
 * preferences, so the static is* helpers can query progress from other components. The static
 * currentPlaylist is set by LOAD, read and replaced by EXPAND, and written by SAVE; outcomes go
 * out as local broadcasts and as AudioService callbacks.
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

public class Audio542342_PlaylistManager extends IntentService {
	/**
	 * These three are volatile because onStartCommand and onDestroy change them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist survives this service stopping itself between queued intents and can
	 * be handed to a later EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Audio542342_PlaylistManager() {
		super("Audio542342_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences("com.selratia.sada_najran.Audio542342.PlaylistManager", MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) s = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public static String getActionPrefix() { return "com.selratia.sada_najran.Audio542342.PlaylistManager."; }
	
	/**
	 * A max age of 0 makes loadPlaylist accept the saved file however old it is, unlike the
	 * one-day default applied when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.selratia.sada_najran.Audio542342.PlaylistManager.action.LOAD", null, context, Audio542342_PlaylistManager.class);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load finished, was neither cancelled nor failed, and is
	 * within the age limit; every other outcome returns null with the status recording the reason.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		// The status stays LOADING when the loader reports cancelled without throwing; the caller
		// then records the cancellation.
		if (loader != null) {
			try {
				long current_time_millisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a max age of 86400000 and a file saved two hours earlier, the
					// age is 7200000, so the playlist is FRESH; a timestamp in the future gives a
					// negative age and so STALE.
					long playlist_age = current_time_millisecs - loader.timestamp;
					if (max_age_millisecs <= 0 || (0 <= playlist_age && playlist_age <= max_age_millisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only a successful save returns early and skips that tail.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(i);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call in another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences p = getSharedPreferences("com.selratia.sada_najran.Audio542342.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The current status goes in the extra so receivers can tell which failure occurred.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent i = new Intent();
		i.setAction("com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) i.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null) i.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		broadcaster.sendBroadcast(i);
	}
	
	@Override public void onCreate() {
		super.onCreate();
		// onHandleIntent and savePlaylist send through this, so it must be set before any intent
		// is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread even while onHandleIntent is busy, so a cancel takes effect at once
	 * instead of waiting in the queue; the intent is still passed on to super, where the CANCEL
	 * branch does nothing.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.selratia.sada_najran.Audio542342.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selratia.sada_najran.Audio542342.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default of 86400000 ms is 24 hours.
				final long max_age_millisecs = intent.getLongExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, max_age_millisecs);
					// A cancel can arrive through the flag, the loader or the expander while
					// loading, and any one of them turns the result into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (pl != null) {
							Intent i = new Intent();
							i.setAction("com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only when a load succeeds without
							// cancellation.
							currentPlaylist = pl;
							i.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcaster.sendBroadcast(i);
						}
						else {
							Intent i = new Intent();
							i.setAction("com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// In this branch the status is STALE, NOT_FOUND or ERROR_LOADING, as
							// set in loadPlaylist.
							i.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(i);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.selratia.sada_najran.Audio542342.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field so it stays fixed even if another path
				// reassigns currentPlaylist during expansion.
				final Playlist p = currentPlaylist;
				if (p != null) {
					final String pid = p.id;
					// Callers must supply all four array IDs; an absent extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int files_res = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
					// Saving after expanding needs both the flag and a filename that is not empty.
					final boolean save_after_expanding = (!"".equals(filename) ? intent.getBooleanExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
					Playlist pl = null;
					// A cancel received before expansion starts skips the resource reads entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					}
					else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// The expanded playlist keeps the source playlist's id and title, and
							// the lines below copy the rest of its metadata across.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = r.getStringArray(files_res);
								String[] titles = r.getStringArray(titles_res);
								String[] descriptions = r.getStringArray(descriptions_res);
								String[] track_types = r.getStringArray(track_types_res);
								expander.basePath = p.basePath;
								expander.description = p.description;
								expander.artworkPath = p.artworkPath;
								expander.category = p.category;
								pl = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					// A cancel during expansion takes precedence, even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					}
					else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist, the same one the broadcast below
						// carries.
						AudioService.onPlaylistExpanded(pl);
						if (pl != null) {
							Intent i = new Intent();
							i.setAction("com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							i.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcaster.sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast and moves the status on
						// through SAVING to SAVED or ERROR_SAVING.
						if (save_after_expanding) savePlaylist(pl, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.selratia.sada_najran.Audio542342.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.selratia.sada_najran.Audio542342.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
