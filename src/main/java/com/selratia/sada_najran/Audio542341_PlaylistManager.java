/*
 * Runs playlist loading, expansion and saving as background work on the IntentService worker
 * thread, one intent at a time, and reports each outcome through local broadcasts. LOAD reads a
 * file through Playlist.PlaylistLoader. EXPAND builds a new playlist from the static current
 * playlist plus four string-array resources through Playlist.PlaylistExpander. SAVE writes the
 * current playlist, and a successful load or expansion replaces the current playlist that a later
 * EXPAND or SAVE reads. Every status change goes both to a field and to private shared
 * preferences, so static helpers can query progress from any context. CANCEL is acted on in
 * onStartCommand, on the main thread, by flagging the running loader and expander and stopping the
 * service.
 */
package com.selratia.sada_najran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542341_PlaylistManager extends IntentService {

	/**
	 * Obtained in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last value passed to setStatus. Volatile because onDestroy reads it on the main thread while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;

	/**
	 * Holds the most recent loader, created for loads and for saves. The main thread reads these
	 * two fields to cancel work the worker thread started.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent in onStartCommand.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance. It is the input of EXPAND and SAVE and is
	 * replaced after each successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds an explicit LOAD intent with a max age of 0, which skips the freshness check. A LOAD
	 * intent without that extra defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.selratia.sada_najran.Audio542341.PlaylistManager.action.LOAD",
			null, context,
			Audio542341_PlaylistManager.class
		);
		intent.putExtra(
			"com.selratia.sada_najran.PlaylistManager.extra.FILENAME",
			filename
		);
		intent.putExtra(
			"com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L
		);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or
	 * leaves status at LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long timeThen = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: maxAgeMillis 86,400,000 (one day) and a timestamp two days before
					// timeThen give an age of 172,800,000, so the result is STALE and null. A
					// timestamp later than timeThen gives a negative age, which is also stale.
					long ageMillis = timeThen - playlistLoader.timestamp;
					// A max age of zero or less accepts a file of any age.
					if (maxAgeMillis > 0 &&
					    (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller broadcasts it or
						// stores it as current.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last status written by any instance. It
	 * returns UNKNOWN when nothing is stored. The stored text is parsed with valueOf, so it must
	 * be a constant name as setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status =
			PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			"com.selratia.sada_najran.Audio542341.PlaylistManager",
			MODE_PRIVATE
		);
		if (preferences != null && preferences.contains(
			"STATUS"
		)) {
			status = PlaylistStatus.valueOf(
				preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		return status;
	}

	/**
	 * Action and broadcast names in this class start with this string; extra keys use a shorter
	 * prefix without it.
	 */
	public static String getPrefix() {
		return "com.selratia.sada_najran.Audio542341.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio542341_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it moves
	 * through SAVING to SAVED and sends PLAYLIST_SAVED, or ends at ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader. The SAVING status is what makes onDestroy leave this
			// loader uncancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(
					"com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_SAVED"
				);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
					"com.selratia.sada_najran.PlaylistManager.extra.FILENAME",
					filename
				);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set the status of the PlaylistManager.
	 *
	 * @param status
	 *        the PlaylistManager's new status
	 */
	private void setStatus(PlaylistStatus status) {
		// Uses commit rather than apply, which writes synchronously, so readStatus in another
		// component sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
			"com.selratia.sada_najran.Audio542341.PlaylistManager",
			MODE_PRIVATE
		);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
					"STATUS",
					this.status.name()
				);
				editor.commit();
			}
		}
	}

	/**
	*
	* Broadcast error message for given filename and playlist.
	*
	* @param filename     the playlist file filename
	* @param playlistId   the playlist ID
	*/
	private void broadcastError(String filename, String playlistId) {
		// The status extra is the current field, so callers must call setStatus before this to
		// report the right reason.
		Intent intent = new Intent();
		intent.setAction(
			"com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.ERROR"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.selratia.sada_najran.PlaylistManager.extra.STATUS",
			status.name()
		);
		if (filename != null) {
			intent.putExtra(
				"com.selratia.sada_najran.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if (playlistId != null) {
			intent.putExtra(
				"com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	public Audio542341_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio542341_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return Audio542341_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the persisted value rather than an instance field, so they work without a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the manager is ready for every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is not flagged cancelled on destroy, while any loader that is pending
		// or running for a load is. An expander is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
			    (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selratia.sada_najran.Audio542341.PlaylistManager.action.LOAD".equals(
				action
			)) {
				Playlist playlist = null;
				// Marks LOADING before validating, so even a missing filename passes through
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylistFile(
						filename,
						maxAgeMillis
					);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than not-loaded. The expander check covers an
					// expander left by an earlier EXPAND in this instance.
					if (cancelled ||
						(playlistLoader != null &&
						playlistLoader.isCancelled()) ||
						(playlistExpander != null &&
						playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// The status extra carries the reason: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING when the loader stopped without failing.
							Intent broadcast = new Intent();
							broadcast.setAction("com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored as current before the broadcast is sent, so receivers
								// calling getCurrentPlaylist get this playlist.
								Audio542341_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if ("com.selratia.sada_najran.Audio542341.PlaylistManager.action.EXPAND".equals(
				action
			)) {
				// Needs a loaded current playlist. Without one, it ends at ERROR_EXPANDING with no
				// filename or ID in the error broadcast.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist =
					Audio542341_PlaylistManager.currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String sourcePlaylistId = sourcePlaylist.id;
					// Each resource ID defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(
						"com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID",
						0
					);
					final int titlesResId = intent.getIntExtra(
						"com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID",
						0
					);
					final int descriptionsResId = intent.getIntExtra(
						"com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
					final int trackTypesResId = intent.getIntExtra(
						"com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
					final String filename = intent.getStringExtra(
						"com.selratia.sada_najran.PlaylistManager.extra.FILENAME"
					);
					// A null filename makes !"".equals(filename) true, so with the flag set a save
					// is still tried, and savePlaylist then ends at ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(
						"com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false
					);
					Playlist playlist = null;
					// A CANCEL that arrived before this point stops the expansion before any
					// resource is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes the source ID and title. Base path, artwork path,
							// description and category are copied from the source below.
							this.playlistExpander =
								new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.title
								);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(
									filesResId
								);
								String[] titles = resources.getStringArray(
									titlesResId
								);
								String[] descriptions = resources.getStringArray(
									descriptionsResId
								);
								String[] trackTypes = resources.getStringArray(
									trackTypesResId
								);
								playlistExpander.basePath = sourcePlaylist.basePath;
								this.playlistExpander.artworkPath =
									sourcePlaylist.artworkPath;
								this.playlistExpander.description =
									sourcePlaylist.description;
								this.playlistExpander.category =
									sourcePlaylist.category;
								// The four resource arrays are passed as given to expand; a
								// resource ID of 0 from a missing extra is not checked here.
								playlist = playlistExpander.expand(
									files, titles, descriptions, trackTypes
								).build();
							}
						}
					}
					// Outcome order: a cancelled expander wins, then a null result is an error,
					// and only then is the playlist published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the current playlist means a later SAVE writes the
								// expanded version.
								Audio542341_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after PLAYLIST_EXPANDED is sent, so status moves
							// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
					}
				}
			} else if ("com.selratia.sada_najran.Audio542341.PlaylistManager.action.SAVE".equals(
				action
			)) {
				// Saves the static current playlist. savePlaylist reports ERROR_SAVING if none was
				// loaded or expanded yet.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist =
					Audio542341_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(
					"com.selratia.sada_najran.PlaylistManager.extra.FILENAME"
				);
				savePlaylist(playlist, filename);
			} else if ("com.selratia.sada_najran.Audio542341.PlaylistManager.action.CANCEL".equals(
				action
			)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL can reach a load or
		// expansion that the worker thread is still running.
		if (intent != null &&
			"com.selratia.sada_najran.Audio542341.PlaylistManager.action.CANCEL".equals(
				intent.getAction()
			)) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which cancels a pending or running expander again and
			// skips the loader during a save.
			stopSelf();
		}

		// Every intent, CANCEL included, still goes to IntentService to be queued.
		return super.onStartCommand (intent, flags, startId);
	}

}
