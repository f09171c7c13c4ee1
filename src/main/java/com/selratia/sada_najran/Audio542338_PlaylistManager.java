/*
 * A background intent service that loads, expands and saves a playlist on its worker thread and
 * reports each outcome through local broadcasts. The load, expand and save actions each write a
 * status to private SharedPreferences first, so other components can poll progress through the
 * static status readers. The last playlist that was loaded or expanded is kept in a static field,
 * and later expand and save actions work on that playlist. A cancel request is handled on the main
 * thread in onStartCommand, where it flags the running loader or expander. onHandleIntent checks
 * those flags once the work returns.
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

public class Audio542338_PlaylistManager
	extends IntentService
{
	/**
	 * One day is 1000 × 60 × 60 × 24 = 86,400,000 ms. It applies only when a load intent lacks the
	 * max-age extra; createLoadIntent always puts 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	public Audio542338_PlaylistManager()
	{
	    super("Audio542338_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.selratia.sada_najran.Audio542338.PlaylistManager" + ".";
	}

	/**
	 * Mirrors the last status persisted by setStatus. It is volatile because the worker thread
	 * writes it while onDestroy and onStartCommand run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and marked cancelled from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent; it is checked after a load returns and before an expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and the next intent's expand or save
	 * can still reach it.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A missing key yields UNKNOWN. The stored text is always an enum name written by setStatus,
	 * so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.selratia.sada_najran.Audio542338.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so callers see either kind of
	 * work in progress during an expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value before
	 * the broadcast that follows it is sent.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sp = this.getSharedPreferences("com.selratia.sada_najran.Audio542338.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel must act here rather than in onHandleIntent, because IntentService runs
			// queued intents one at a time, only after the current work finishes. The intent is
			// still passed to super and queued, and its branch in onHandleIntent does nothing.
			if ("com.selratia.sada_najran.Audio542338.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		// A loader in the middle of a save is left alone, so an interrupted service does not
		// abandon the write.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent("com.selratia.sada_najran.Audio542338.PlaylistManager.action.LOAD", null, context, Audio542338_PlaylistManager.class);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long millisecsAtOpen = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					// Age is the open time minus the timestamp the loader read. With a max of
					// 86,400,000 ms, a playlist stamped 90,000,000 ms earlier is STALE; a
					// timestamp in the future gives a negative age and is also STALE.
					long ageOfPlaylistMillis = millisecsAtOpen - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (ageOfPlaylistMillis < 0 || ageOfPlaylistMillis > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this fresh path returns a playlist. Every other path returns null
						// with a status set, and onHandleIntent relays that status to receivers.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlistToSerialize, String serializeFilename)
	{
		// A null or empty filename, or no playlist, fails at once with ERROR_SAVING, and nothing
		// is written.
		if (playlistToSerialize == null || serializeFilename == null || "".equals(serializeFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(serializeFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced with one that wraps the playlist. Because the status is
			// SAVING, onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlistToSerialize);
			if (loader != null) {
				try {
					loader.save(this, serializeFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_SAVED");
					localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", serializeFilename);
					broadcastManager.sendBroadcast(localIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(serializeFilename, null);
				}
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selratia.sada_najran.Audio542338.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String loadFilename = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlistLoaded = null;
				if (loadFilename != null && !"".equals(loadFilename)) {
					playlistLoaded = loadPlaylist(loadFilename, maxAgeMilliSecs);
					// A cancellation seen after the load returns overrides the outcome, even if a
					// playlist was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
					} else if (playlistLoaded != null) {
						if (playlistLoaded != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The shared current playlist changes only on a successful load;
							// stale, missing or failed loads leave the previous one in place.
							setCurrentPlaylist(playlistLoaded);
							localIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", loadFilename);
							localIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlistLoaded.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing was loaded, for example
						// STALE or NOT_FOUND.
						localIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", loadFilename);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				}
			} else if ("com.selratia.sada_najran.Audio542338.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				// The four string-array resource ids default to 0 when absent, so callers are
				// expected to supply them all.
				final int filesResId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
						0);
				final int trackTypesResId = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveFilename = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
				// Saving needs the flag set and a filename that is not empty. A missing (null)
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!"".equals(saveFilename) && intent.getBooleanExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				} else if (playlistToExpand != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The expander takes its id and title from the current playlist. The
						// fields copied below carry description, paths and category into the
						// expanded result.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titleSuffixes = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlistToExpand.description;
							expander.basePath = playlistToExpand.basePath;
							expander.artworkPath = playlistToExpand.artworkPath;
							expander.category = playlistToExpand.category;
							expandedPlaylist = expander.expand(files, titleSuffixes, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expansion wins over any result that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service, the broadcast and the current playlist all use the expanded
					// one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						localIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					// Chaining into a save moves the status from EXPANDED to SAVING, then to SAVED
					// or ERROR_SAVING. Each step sends its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.selratia.sada_najran.Audio542338.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was last loaded or expanded; if there is none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlistToSave = getCurrentPlaylist();
				final String saveFilename = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, saveFilename);
			} else if ("com.selratia.sada_najran.Audio542338.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Carries the current status name, plus whichever of filename or playlist id is known. A null
	 * argument omits that extra, so receivers must handle its absence.
	 */
	private void broadcastError(String failedFilename, String failedPlaylistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", status.name());
		if (failedFilename != null)
			localIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", failedFilename);
		if (failedPlaylistId != null)
			localIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", failedPlaylistId);
		broadcastManager.sendBroadcast(localIntent);
	}
}
