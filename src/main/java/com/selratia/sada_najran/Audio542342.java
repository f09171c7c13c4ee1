/*
 * Drives a screen that lists a fixed set of audio tracks, controls playback through a bound
 * AudioService, and mirrors each track's cache state from a bound AudioCacheService. The track
 * list is either built at once from resource arrays or, when those arrays are expandable, loaded,
 * expanded and saved by Audio542342_PlaylistManager in the background, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. Playback state comes back through
 * AudioServiceReceiver, which updates the seek bar, times, title and play/pause buttons only while
 * this activity's playlist is the one the service holds. Shuffle and repeat choices live in a
 * named preferences file and are pushed to both the local playlist and the service queue. Services
 * are bound and receivers registered in onStart and released in onStop, so the service references
 * can be null between those calls.
 */
package com.selratia.sada_najran;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio542342 extends AndromoActivity
	implements android.view.View.OnClickListener, 
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the "material"
	 * theme is present.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	private static boolean enabled = true;
	
	/**
	 * Stays -1 until onCreate fills it from AppLabels.getLabelId; both share paths later pass it
	 * to AppLabels.getLabel to build fallback text when no track text is available.
	 */
	int accentColor = -1;
	
	/**
	 * Set by onToolbarSwatchReady and painted behind the music controls layout.
	 */
	private int toolbarColor;
	
	/**
	 * A ringtone request waiting on a permission step: the context-menu group (1 ringtone, 2
	 * notification, 3 alarm) and the playlist row, with -1 in both meaning nothing is pending.
	 * They outlive the explanation dialog, the system write-settings screen and the runtime
	 * permission callback, and each of those paths resets them to -1 when it finishes.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Yields "audio_event", because the literal is lowercased before the suffix is appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its localized label for the failure toasts in
	 * startSetRingtoneService. Any other value throws IllegalArgumentException, so callers must
	 * pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, which is what every caller in this
	 * class does.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * Last text handed to setTrackTitle; it is saved in the instance bundle so the title survives
	 * recreation, and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;

	/**
	 * The three receivers below are created and registered with localBroadcastManager in onStart
	 * and unregistered and nulled in onStop; the null checks in onStart keep a receiver from being
	 * registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * The single cache reconciliation run allowed at a time; refreshCacheStates cancels the
	 * previous one before starting another, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills its fields and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These fields hold the track info dialog's content: showTrackInfo writes them,
	 * onPrepareDialog displays them, and the bundle keys of the same names carry them through
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched while dialog 3 is on screen; when it comes back
	 * non-null from saved state, onCreate treats track info as being restored.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running fetch, kept so cancelling the progress dialog or destroying the activity can cancel
	 * it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * isNewHtml compares a live stream's URI with this value, and dialog 3 skips the metadata
	 * fetch when they are equal; onCreate restores it from the bundle key LastBad7Html.
	 */
	volatile String lastHtml;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// type is the context menu group: 1 ringtone, 2 notification, 3 alarm
	private void setRingtoneWithPermission(int type, int trackIndex) {
		// Records the request before anything else, because the rationale dialog's positive button
		// and onRequestPermissionsResult finish it from these fields rather than from the
		// arguments.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		
		// If WRITE_EXTERNAL_STORAGE is already held the sound is set immediately; otherwise the
		// runtime request uses the group number as its request code, which
		// onRequestPermissionsResult maps back to a RingtoneManager type. For example group 2
		// becomes request code 2 and then TYPE_NOTIFICATION.
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
			case 1:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}
			
			// The work was started synchronously above, so nothing is left pending.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		} else {
			// When the platform says an explanation should be shown, the user sees it first; the
			// positive button issues the same request keyed by pendingRingtoneType, while the
			// negative button or a cancel abandons the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio542342.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
					
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
	}
	
	private Playlist playlist;

	/** Reconciles the rows' cache records in the background (CacheSyncTask). */
	private void refreshCacheStates() {
		// Cancelling with interruption makes the old loop stop at its next isCancelled check, so
		// only the newest run can redraw the list; the new task returns without changes when the
		// playlist or cache service is missing.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Puts the current playlist into the list, reconciles cache rows, restores the scroll position
	 * and starts any pending auto-play. It can be called repeatedly: the adapter is created on the
	 * first call and only handed the new playlist afterwards.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(Audio542342.this, this, this, playlist,
							R.layout.audio_list_row_audio542342)); 
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		if (audioCacheService != null) {
			refreshCacheStates();
		}

		// Scroll offset written by saveListPosition into this activity's own preferences; 0 when
		// nothing has been saved yet.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both a playlist and the service. The requested row plays only if the
		// service is stopped, or paused on a different playlist; if it is playing anything, or
		// paused on this playlist, the request is dropped. Either way the flags are cleared so it
		// happens at most once, e.g. AutoPlayTrack 3 with the service paused on another playlist
		// plays row 3.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist songQueue = audioService.getPlaylist();
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(songQueue);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				startPlayPending = false;
			} else if (startPlayPending) {
				Playlist songQueue = audioService.getPlaylist();
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(songQueue);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(0);
				}

				startPlayPending = false;
			}
		}
	}

	/**
	 * True when the track resource arrays must be expanded by the playlist manager; it picks
	 * loading through the service over building directly, and decides whether onStop saves and
	 * onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
	 * getPreferences store used for the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.selratia.sada_najran.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored mode name, defaulting to OFF when nothing is stored. Enum valueOf never
	 * returns null and throws IllegalArgumentException for a stored name that is not a constant,
	 * so the fallbacks to the playlist, the service and OFF run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					settings.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}
	
	/**
	 * Same lookup for shuffle under the key PLAYLIST_MODE, with SEQUENTIAL as the default; a
	 * stored name that is not a ShuffleMode constant throws.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					settings.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Both are set in onCreate before refreshPlaylistView, the receivers or the service callbacks
	 * can run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu kept the refresh action; startRefreshAnimation and
	 * stopRefreshAnimation act on it.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * True while a refresh animation was requested but no refresh menu item existed yet;
	 * startRefreshAnimation clears it once the item is there, and onCreateOptionsMenu replays it.
	 * It is saved under StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;

	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and carried
	 * through the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * True from showTrackInfo opening dialog 2 until that dialog is closed or cancelled; it is
	 * saved, and while it is set onCreate loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index in per-activity preferences; commit writes synchronously, so
	 * the values are stored before the caller continues.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		
		int firstVisibleIndex = 
				layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleIndex == RecyclerView.NO_POSITION) {
			firstVisibleIndex = 0;
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000, which is 24 × 60 × 60 × 1000
	 * ms or one day, or 0 when track info is being restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.selratia.sada_najran.Audio542342.PlaylistManager.action.LOAD", null, this,
				Audio542342_PlaylistManager.class);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Before API 23 writing system settings needs no separate grant, so only newer versions ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true
				: Settings.System.canWrite(this);
	}

	/**
	 * Records the request, explains it, then opens the system write-settings screen for this
	 * package with request code 50; onActivityResult resumes the ringtone step when the grant was
	 * given, and a negative button or cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.selratia.sada_najran"));
					startActivityForResult(intent, 50 /* WRITE_SETTINGS_REQUEST_CODE */);
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
			
		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
				
			}
		});
	}

	/**
	 * On connect, takes the service from the binder's serviceRef, refreshes the playback UI and
	 * reconciles the service queue before running any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new
	        ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			updatePlaybackUi();
			
			// A paused session of this playlist restarts the blinking current-time display that
			// AudioServiceReceiver also uses for the Paused state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (statusBlinker != null) {
						statusBlinker.start();
					}
				}
			}
			
			// If the service already holds this same playlist, the activity adopts the service's
			// queue object so both share one current index and order; if the service's queue is
			// null or empty it is given this playlist instead. A non-empty queue for a different
			// playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist songQueue = audioService.getPlaylist();
				if (songQueue != null && songQueue.size() != 0) {
					if (playlist.isSamePlaylist(songQueue)) {
						// update song queue
						playlist = songQueue;
	
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(songQueue);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// Unlike refreshPlaylistView, a pending auto-play here starts without checking
				// whether the service is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					
					autoPlayTrack = -1;
					startPlayPending = false;
				} else if (startPlayPending) {
					playTrack(0);

					startPlayPending = false;
				}
			}
			
			// Icons follow the stored modes, which take precedence over the playlist's and
			// service's own fields in getShuffleMode and getRepeatMode.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Set from the binder in playbackConnection and cleared in onDestroy.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Keeps onStart and playTrack from issuing a second bind while one is in flight; onStop resets
	 * it together with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private ActiveTask cacheObserver;

	/**
	 * On connect, merges the records in audio_cache.dat, sets Audio542342_cache.dat as the current
	 * file, and only then reconciles rows, because refreshCacheStates works through
	 * audioCacheService, which is assigned just before.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio542342_cache.dat");
			refreshCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * These flags gate the matching context-menu entries and their handlers; shareActionEnabled
	 * decides whether the share item stays in the toolbar.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	/**
	 * Builds "title (album, artist, year)" leaving out empty parts, appends the URI for remote
	 * items, and formats the result into the listening_to string. Example: title "Song", no album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)"; a remote item then gains a space and
	 * its URI. With no title, the URI alone is used.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String nowPlayingText = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = trackItem.album;
				String trackArtist = trackItem.artist;
				String trackYear = trackItem.year;

				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;

				nowPlayingText = trackTitle;
				if (haveAlbum || haveArtist || haveYear) {
					nowPlayingText += " (";

					if (haveAlbum) {
						nowPlayingText += trackAlbum;
						if (haveArtist) {
							nowPlayingText += ", " + trackArtist;
						}

						if (haveYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (haveArtist) {
						nowPlayingText += trackArtist;
						if (haveYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (haveYear) {
						nowPlayingText += trackYear;
					}

					nowPlayingText += ")";
				}

				if (trackItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += trackItem.uri;
				}
			} else {
				String location = trackItem.uri;
				if (location != null && location.length() > 0) {
					nowPlayingText = trackItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Seek bar and time views are looked up lazily by findViewById and, for the seek bar and
	 * title, dropped in onStop so the next start finds them again.
	 */
	private SeekBar seekBar;
	
	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Runs off the UI thread and walks every playlist row, correcting its cache record so the list
	 * matches files on disk and the service's real playback state. It returns whether any record
	 * changed, which decides whether onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio542342 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean startAutoScan = false;

			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				// onWifi comes from NetworkState.canUseCache and decides whether a cached file
				// counts as usable; onLine comes from isDownloadAllowed and decides whether queued
				// downloads are resubmitted.
				boolean onWifi = NetworkState.canUseCache();
				boolean onLine = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = 
							activity.playlist
									.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another playlist, rows are compared with
					// AudioItem.empty(), so no row counts as the current track.
					AudioItem currentTrack = (playingCurrentPlaylist ? 
							activity.audioService.getCurrentItem()
							: AudioItem.empty());
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}

						String uri = trackItem.uri;
						boolean currentTrackHit = trackItem.isSameAs(currentTrack);
						if (activity.audioCacheService.isContained(uri)) {
							CacheItem cacheItem = 
									activity.audioCacheService.getItem(uri);
							// A pinned record stays complete only while canUseCache holds and its
							// file exists, otherwise it is marked incomplete; an unpinned
							// DOWNLOADED record is confirmed complete when its file is usable and
							// reset to NONE when not. Both paths request a redraw.
							if (cacheItem.pinned) {
								if (!(onWifi && activity.cachedFileExists(uri))) {
									activity.audioCacheService.setComplete(uri, false);

									startAutoScan = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (onWifi && activity.cachedFileExists(uri)) {
									activity.audioCacheService.setComplete(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}

								startAutoScan = true;
							}
							
							// QUEUED rows are resubmitted when downloads are allowed, but only for
							// cacheable tracks that are not live streams; rows still marked
							// PLAYING or STREAMING that are not the current track of this playlist
							// are set to STOPPED so leftover indicators clear.
							CacheItem.CacheState cacheState = cacheItem.state;
							if (onLine && cacheState == CacheItem.CacheState.QUEUED) {
								if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
									activity.audioCacheService.enqueue(trackItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!playingCurrentPlaylist || !currentTrackHit)) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								startAutoScan = true;
							}
						}

						// The current track's record takes the service's live state: STREAMING or
						// PLAYING while playing, depending on isStreaming, and PAUSED while
						// paused; a stopped service leaves it unchanged.
						if (playingCurrentPlaylist && currentTrackHit) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								
								startAutoScan = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								startAutoScan = true;
							}							
						}
					}
				} else {
					// Without a service only the on-disk checks run, and rows that need no change
					// skip ahead without setting the redraw flag.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}

						String uri = trackItem.uri;
						if (activity.audioCacheService.isContained(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (onWifi && activity.cachedFileExists(uri)) {
									continue;
								}

								activity.audioCacheService.setComplete(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (onWifi && activity.cachedFileExists(uri)) {
									activity.audioCacheService.setComplete(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							
							startAutoScan = true;
						}
					}
				}
			}

			// Boxed to fit the raw AsyncTask signature; onPostExecute casts it back.
			return new Boolean(startAutoScan);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean startAutoScan = (Boolean) result;
			// A cancelled run leaves the list alone, so only the newest reconciliation can trigger
			// a redraw.
			if (!isCancelled() && startAutoScan) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Created on the thread that constructs the activity, and used to move dialog work from fetch
	 * callbacks onto it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Hands the message and both listeners to an AlertDialog builder and shows the dialog it
	 * returns; both permission explanations use it.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.b(message)
				.a(clickListener).b(clickListener)
				.a(cancelListener);

		Dialog permissionDialog = builder.a();
		permissionDialog.show();
	}
	
	/**
	 * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE, and a missing
	 * manager also counts as a phone; this gates the ringtone context entry and the ringtone type
	 * in startSetRingtoneService.
	 */
	private boolean isCellPhone() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return true;
		}
		return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, persists it under
	 * REPEAT_MODE and shows a toast only for a non-empty message, so the options-menu paths, which
	 * pass null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Picks icon and tint per mode: OFF uses the plain repeat icon in the inactive color,
	 * ONE_TRACK the single-repeat icon and ALL_TRACKS the plain icon in the active color; any
	 * other value applies the inactive tint and returns early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int filterColor = inactiveIconColor;
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				break;

			case ALL_TRACKS:
				filterColor = activeIconColor;
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(
						this, R.attr.colorPrimary));
				break;

			case ONE_TRACK:
				filterColor = activeIconColor;
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				break;

			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(
						inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			repeatIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Turning shuffle on reorders the local playlist, then the service queue unless isIdentical
	 * reports that the queue matches the playlist just shuffled, so the same list is not shuffled
	 * twice. The mode is then drawn, persisted under PLAYLIST_MODE and announced when a message is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist songQueue = null;
		if (audioService != null) {
			songQueue = audioService.getPlaylist();
		}
		
		if (songQueue != null) {
			songQueue.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleSongQueue = false;
				if (playlist != null) {
					shuffleSongQueue = !songQueue.isIdentical(playlist);
				} else {
					shuffleSongQueue = true;
				}

				if (shuffleSongQueue) {
					songQueue.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is shown and only switches to the active tint; SEQUENTIAL
	 * resets the drawable and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int filterColor;
			switch (shuffleMode) {
			case SHUFFLE:
				filterColor = activeIconColor;
				break;

			case SEQUENTIAL:
				filterColor = inactiveIconColor;
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				break;

			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(
						inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			shuffleIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The pause button is shown only while the service is playing this activity's playlist; in
	 * every other case the play button is shown. Both buttons are found lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist(); 
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * playTrack and onStop set this to null, and updatePlaybackUi treats null as a title that must
	 * be refreshed from the service.
	 */
	private TextView trackTitleView = null;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Both time setters find their view on first use and skip silently when the layout lacks it.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * True only with a bound service, a loaded playlist and a service queue that isSamePlaylist
	 * accepts; most playback UI updates and the service receiver are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Installs a playlist built from an expander with no tracks added, carrying the playlist id,
	 * source, modes and owner class, as the manager's current playlist, then sends the resource
	 * ids of the four track arrays so the service expands it and saves the result. The answer
	 * comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.selratia.sada_najran.Audio542342.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio542342_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_DIR;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio542342_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio542342_track_files);
		expandIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio542342_track_titles);
		expandIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio542342_track_descriptions);
		expandIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio542342_track_types);
		expandIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		startRefreshAnimation();
	}

	/**
	 * A baseColor of -1 derives the active color from the toolbar theme's primary color; the
	 * inactive color comes from getSecondaryColor of that theme, or equals the active color when
	 * the theme attribute is missing. Player controls and texts get the active color, shuffle and
	 * repeat the inactive one until their update methods recolor them.
	 */
	private void applyThemeColor(int baseColor) {
		if (baseColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(
					this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeIconColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			activeIconColor = baseColor;
		}

		inactiveIconColor = activeIconColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme),
					activeIconColor);
			inactiveIconColor = inactiveColor;
		}

		int textColor = activeIconColor;
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(
					textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(textColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(textColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(
					inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(
					inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(textColor);
		}
	}

	/**
	 * Starting tints used until applyThemeColor runs at the end of onCreate.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;

	private Toast toast = null;
	
	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT /* Duration */);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for TYPE_RINGTONE, that the device is a phone; the first
	 * failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void startSetRingtoneService(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (!(Environment.MEDIA_MOUNTED.equals(state))) {
	        String text = getString(
								R.string.unable_to_set_no_external_storage,
								getSoundTypeName(type));
			Toast toast = Toast.makeText(
					this,
					text,
					Toast.LENGTH_LONG /* Duration */);
			toast.show();

			return;
		}

		if (playlist != null) {
			AudioItem trackItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				trackItem = playlist.getItem(trackIndex);
			}

			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
							Toast.LENGTH_LONG /* Duration */).show();
				} else {
					if (!isCellPhone()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG /* Duration */).show();
							return;
						}
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
							"com.selratia.sada_najran.SetRingtoneService.AUDIO_ITEM",
							trackItem);
					intent.putExtra(
							"com.selratia.sada_najran.SetRingtoneService.AUDIO_FOLDER", 
							playlist.folder);
					intent.putExtra(
							"com.selratia.sada_najran.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG /* Duration */
						).show();
			} 
		} else {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG /* Duration */
					).show();
		}
	}

	/**
	 * Marks the row current, confirms the adapter has an item there, hands the playlist to the
	 * service and sends a play intent with TRACK_INDEX. Clearing trackTitleView makes
	 * updatePlaybackUi reload the title; when the service is not yet bound the same intent is used
	 * to bind, and the connection callback refreshes the UI.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null ? (AudioItem) adapter
				.getItem(position) : null);
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null,
					Audio542342.this, audioService.getClass());
			intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Each run flips the current-time view between visible and invisible; stopBlinking halts it
	 * and leaves the view visible.
	 */
	private Blinker statusBlinker = new Blinker(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						statusVisible ? TextView.VISIBLE : TextView.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	private boolean statusVisible = false;

	/**
	 * Copies the service position to the seek bar and time label and reposts itself every 1000 ms
	 * only while the service is playing, so it stops by itself after a pause or stop; a position
	 * of -1 shows "0:00".
	 */
	private Runnable progressUpdater =
			new Runnable() {
		
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private boolean startPlayPending;

	private boolean retaining;

	/**
	 * Play gives the service this playlist and its current index, or 0 without a playlist; pause
	 * and stop send the matching service actions. Previous and next go to the service only when
	 * this playlist is playing; otherwise they move the local cursor and redraw, so the next play
	 * starts from the new row.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			Intent intent = new Intent(
					audioService.getPlayAction(), null,
					Audio542342.this, audioService
							.getClass());
			intent.putExtra(
					"com.selratia.sada_najran.extra.TRACK_INDEX",
					(playlist != null ? playlist.getCurrentIndex() : 0));
			intent.putExtra(
					"com.selratia.sada_najran.extra.PLAYER_TYPE",
        			0);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();
			
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter(); 
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG /* Duration */
							).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter(); 
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG /* Duration */
							).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle has two states, so each tap flips between SEQUENTIAL and SHUFFLE and
			// announces the new one.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(
						R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(
						R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// cycle through repeat modes: off, one track, all tracks
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode,
						getString(R.string.repeating_current_song));
				break;

			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode,
						getString(R.string.repeat_is_off));
				break;

			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode,
						getString(R.string.repeating_all_songs));
				break;
			}
		}
	}

	/**
	 * -1 or a row index from the launch extra AutoPlayTrack, read only on a fresh start;
	 * onServiceConnected or refreshPlaylistView consumes it once, whichever first has both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Inflates and wires the controls, restores dialog and menu state, then obtains the playlist
	 * either directly or through the playlist manager; services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(
				this);

		setToolbarTitle(R.string.Audio542342_activity_title);

		// View.NO_ID leaves the inflated root's own id untouched; if inflation yields nothing the
		// stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppLabels.getLabelId(this);
		}

		// True when track info was showing or a fetch was under way before recreation; it makes
		// loadPlaylist receive a max age of 0 instead of a day.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = 
					savedInstanceState
							.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;

			lastHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = 
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = 
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshInProgress =
					savedInstanceState
							.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState
							.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState
							.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// The launch intent is read only without saved state, so a rotation does not replay the
		// auto-play request.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			int trackIndex = 
					intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayTrack = trackIndex;
			
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlayPending = false;

		// If the manager is already loading or expanding, no new request is sent and its broadcast
		// will deliver the playlist to the receiver registered in onStart; an expansion in
		// progress resumes the spinner. Non-expandable arrays are built synchronously and shown at
		// once.
		if (!(Audio542342_PlaylistManager.isLoadingOrExpanding(this))) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio542342_track_types,
					R.array.Audio542342_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_DIR;
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audio542342_track_files,
						R.array.Audio542342_track_titles,
						R.array.Audio542342_track_descriptions,
						R.array.Audio542342_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();

				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio542342_track_types,
						R.array.Audio542342_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio542342_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// Stores the display rotation at creation time in lastRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 asks applyThemeColor to derive all colors from the toolbar theme.
		this.applyThemeColor(-1);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * primaryColor -1 means no swatch color, so the controls background is left as is; the
	 * accentColor parameter hides the field of the same name, and only the parameter reaches
	 * applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		this.applyThemeColor(accentColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio542342_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.hasTheme(this,
				"material");
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	
	/**
	 * Dialog 2 is the track info sheet, and closing or cancelling it clears showingTrackInfo;
	 * dialog 3 is an indeterminate progress dialog whose fetch onPrepareDialog starts each time it
	 * is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: // track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder infoBuilder = new android.support.v7.app.AlertDialog.Builder(
					this);
			infoBuilder
				.a(R.string.track_info_dialog_title)
				.a(trackInfoView)
				.a(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(
							DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

			return infoBuilder.a();
		case 3: // getting track info
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts the fetch and removes the dialog, so the next request
					// builds a fresh one and onPrepareDialog runs the fetch again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						
						trackInfoTask = null;
						gettingTrackItem = null;

						removeDialog(3);
					}
				}
			};
			
			dialog.setOnCancelListener(cancelListener);

			return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Acts only once the time view has been found, so the view is never left invisible by a halted
	 * blink.
	 */
	void stopBlinking() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-finds the seek bar on each call. With this playlist playing and a track loaded it sets
	 * the range to the duration, shows position and total time, fills the title when none is shown
	 * and starts progressUpdater while playing; user drags seek the service and update the label.
	 * Otherwise the bar is disabled, times reset to "0:00", the title shows no_track, blinking
	 * stops and the rows redraw.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none has been shown, statusText is null or
					// it still reads no_track, so text set by broadcasts such as an error message
					// is kept.
					if ((trackTitleView == null || statusText == null
							|| statusText
									.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sets the flag first; when the refresh item already exists the animation runs at once and the
	 * flag is cleared, otherwise onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		refreshInProgress = true;
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			refreshInProgress = false;
		}
	}

	/**
	 * Clears the pending flag even when no menu item exists, so a later menu creation does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		}
		
		refreshInProgress = false;
	}

	/**
	 * The manager's current playlist is set before the service starts, so the service saves this
	 * exact object to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.selratia.sada_najran.Audio542342.PlaylistManager.action.SAVE",
				null, this, Audio542342_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio542342_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * statusText is recorded even when the view is missing, so the saved state and later
	 * comparisons still see the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Keys match the reads in onCreate; the dialog scroll offset is stored only while the track
	 * info dialog is showing and its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private int lastRotation = -1;

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Cancels any running track info fetch and drops the service reference before the activity
	 * ends.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		saveListPosition();

		retaining = false;
	}

	/**
	 * Checks the submenu entries matching the stored modes; any repeat mode other than ALL_TRACKS
	 * or ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				MenuItem modeItem = shuffleModeSubMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;

				default:
					break;
				}

				MenuItem modeItem = repeatModeSubMenu
						.findItem(menuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Negative positions are ignored; any other row starts playing through playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the row position, which
	 * onContextItemSelected uses as the playlist index. The track info entry is added only for a
	 * non-null item, and the ringtone entry only on a phone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);

				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isCellPhone()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no row position, so it goes straight to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the chosen track and shows dialog 3; onPrepareDialog then starts the matching
		// fetch.
		if (groupId == 6) {
			// track info
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					gettingTrackItem = trackItem;
					showDialog(3);
				}
			}

			return true;
		}

		// Groups 1 to 3 first make sure system settings can be written, then go through
		// setRingtoneWithPermission for the storage permission.
		switch (groupId) {
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
				return true;
			}
			break;

		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
				return true;
			}
			break;

		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
				return true;
			}
			break;

		// Shares the formatted track text as plain text; a missing playlist or item shows an error
		// toast instead.
		case 4:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						String nowPlayingText = buildNowPlayingText(trackItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to,
									AppLabels.getLabel(this, accentColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG /* Duration */
								).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG /* Duration */
							).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;

		case 11:
			// download, then play
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
					// The play intent and the playlist load intent each get their own request code
					// from RequestCodes.next(), and the load intent rides inside the play intent
					// as a PendingIntent. The wrapped play intent goes to the cache download,
					// directly when the cache service is bound and otherwise through a DOWNLOAD
					// intent with AUTOPLAY true.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = trackItem.title;
					Intent playIntent = new Intent("com.selratia.sada_najran.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX",
							Audio542342_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.selratia.sada_najran.extra.TITLE", trackTitle);
					}

					Intent loadIntent = Audio542342_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILENAME);
					playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG /* Duration */
								).show();
						return true;
					}

					if (audioCacheService != null) {
						audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
					} else {
						Intent downloadIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY_INTENT",
								playPendingIntent);
						startService(downloadIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;

		case 12:
			// download
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				// Only cacheable tracks that are not live streams are queued: through enqueue when
				// the cache service is bound, otherwise through a DOWNLOAD intent with AUTOPLAY
				// false.
				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.enqueue(trackItem.uri);
						return true;
					}

					Intent downloadIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", trackItem.uri);
					downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;

		case 13:
			// cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
					return true;
				}
			}
			break;

		case 14:
		case 15:
			// Groups 14 and 15 both play the chosen row.
			playTrack(itemId);

			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// pause
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				return true;
			}
			break;

		case 17:
			// stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				return true;
			}
			break;

		case 18:
			// restart from the beginning
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		case 19:
			// delete cached file
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteDownloaded(trackItem.uri);
						return true;
					}

					Intent deleteIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", trackItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every break above lands here, so a known group reports the item as handled even when its
		// conditions were not met.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission; with the grant in place the
		// pending request re-enters setRingtoneWithPermission, which may then ask for storage
		// access.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the ringtone groups used as request codes; an empty grantResults array
	 * counts as a denial. The pending request is cleared afterwards for every code, including
	 * those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only expandable playlists are refreshed on return: a stored status of EXPANDED expands
	 * again, SAVED reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status =
					Audio542342_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * A null URI never counts as new; otherwise it is new whenever it differs from lastHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Needs the bound cache service and a non-empty name; the file path comes from the cache
	 * service's getPath.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	// hands the reloaded playlist to the service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist; when the service has no queue, the new
		// playlist is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist songQueue = audioService.getPlaylist();
			if (songQueue != null) {
				Playlist.reset();
				// When matches reports the queue equals the current playlist, the index search
				// below is skipped and only the player state is copied.
				if (!songQueue.matches(playlist)) {
					// The queue belongs to a different playlist, so the service is not handed the
					// new one. This return also skips setPlaylist below.
					if (!songQueue.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Starts from the queue's own current index; if that is -1 or its item differs
					// from the service's current item, the current item is looked up in the new
					// playlist, first with indexOf and then with indexOfUri. A track that moved to
					// row 5 thus makes row 5 current, and an invalid index leaves the new
					// playlist's current index unchanged.
					int index = songQueue.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(songQueue.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Carries the service's state into the new playlist so it reports the same
				// playing, paused or stopped state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the playback service with the START action unless it is bound or a bind is pending,
	 * binds the cache service, registers the three receivers and then refreshes the UI from
	 * whatever is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent(
						"com.selratia.sada_najran.audio.action.START", null, this, AudioService.class);
				intent.putExtra(
						"com.selratia.sada_najran.extra.PLAYER_TYPE",
						0);
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.selratia.sada_najran.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.selratia.sada_najran.broadcast.POSITION_CHANGED");
			filter.addAction(
				"com.selratia.sada_najran.broadcast.TRACK_CHANGED");
			filter.addAction(
				"com.selratia.sada_najran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
					audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
				"com.selratia.sada_najran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
					ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
					playlistReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache reconciliation, unbinds both services, unregisters the receivers and drops cached
	 * views so the next start finds them again; stopping the animation also clears
	 * refreshInProgress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!(Audio542342_PlaylistManager.isSavingOrExpanding(this))) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					ringtoneReceiver);
			
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					playlistReceiver);

			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The share item is forced into the toolbar with its icon when sharing is enabled and removed
	 * otherwise; the refresh item is kept only when needRefreshAction is set, and a pending
	 * animation is replayed once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The repeat entries count as handled only when a playlist exists; the shuffle entries change
	 * the mode but leave handled false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null /* message */);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null /* message */);
			break;
		case R.id.goto_current_track:
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG /* Duration */
					).show();
			
			handled = true;
			break;
		case R.id.share: {
			String nowPlayingText = "";
			// Prefers the service's now-playing text plus the URI for a remote track, then the
			// playlist's current item formatted by buildNowPlayingText, and falls back to the app
			// label text when both give nothing.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !(trackTitle
								.equals(getString(R.string.no_track)))) {
					nowPlayingText += getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += trackItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				AudioItem trackItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(trackItem);
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						AppLabels.getLabel(this, accentColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			
			handled = true;
			break;
		}
		case R.id.refresh:
			// Saves the scroll position first, so refreshPlaylistView restores it once the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}

		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			
			return false;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional section (artist, album, year, stream status, description) is shown with
		// its heading and divider only when its text is non-empty; an empty title shows
		// track_has_no_title instead.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						String titleString = "";
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleString = trackInfoTitle;
						} else {
							titleString = getString(R.string.track_has_no_title);
						}
						titleText.setText(titleString);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					TextView valueText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					valueText = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					valueText = (TextView) trackInfoView
							.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					valueText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					valueText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll offset is applied after the new
								// description has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(
												0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Live streams get a metadata fetch only for a URI that differs from lastHtml, and
			// otherwise show info with an empty result; asset tracks are read through an asset
			// file descriptor and other tracks through RemoteInfoTask.
			final AudioItem trackItem = gettingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						gettingTrackItem = trackItem;

						MetadataFetchTask infoTask = 
								new MetadataFetchTask(new Audio542342_MetadataLoadCallback(this, trackItem));

						trackInfoTask = infoTask;
						infoTask.execute(
								new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, DownloadResult.empty());
					}
				} else {
					gettingTrackItem = trackItem;

					TrackInfoCallback result = new Audio542342_TrackInfoReadyCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(result, new Audio542342_UnableToGetTrackInfoRunnable(this));

						trackInfoTask = task;
						try {
							String fileName = trackItem.uri;
							// The playlist folder prefixes the asset name, e.g. folder "tracks"
							// and uri "a.mp3" open "tracks/a.mp3"; if openFd throws, the fetch
							// state is cleared and Audio542342_EmptyTrackInfoRunnable is posted
							// instead.
							String folderName = (playlist != null) ? playlist.folder : null;
							if (folderName != null
									&& !("".equals(folderName))) {
								fileName = folderName + '/'
										+ fileName;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Audio542342_EmptyTrackInfoRunnable(this, trackItem));
							}
						}
					} else {
						RemoteInfoTask task =
								new RemoteInfoTask(result, new Audio542342_UnableToGetTrackInfoRunnable(this));
						trackInfoTask = task;

						task.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// With no track to fetch, the progress dialog is removed in a posted runnable that
				// runs after this prepare callback returns.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}						
					});
				}
			}
		}
	}

	/**
	 * Reached from the fetch callbacks; clears the fetch state, then on the handler's thread
	 * closes the progress dialog, composes the dialog fields and opens dialog 2. A non-empty
	 * result adds a blank line and the song title under the track title, and builds the status
	 * text from online or offline (status non-zero means online), listeners, peak, maximum and
	 * bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem trackItem,
			final DownloadResult result) {
		trackInfoTask = null;
		gettingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);

					String shoutcastInfo = "";
					if (result != null
							&& result != DownloadResult.empty()) {
						String nl = System.getProperty("line.separator");
				
						trackInfoTitle = trackItem.title;
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = trackInfoTitle + nl
									+ nl + result.getSongTitle();
						}

						String status = getString(result.status != 0 ? 
								R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcastInfo = status + nl
								+ getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners) + nl
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
					}
					
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked and the scroll offset reset so nothing
					// from a previous track shows in the new dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(trackItem.uri);
				}
				
			});
		}
	}

	/**
	 * File the playlist manager loads, saves and expands into; PLAYLIST_DIR below becomes the
	 * playlist id for expanders.
	 */
	private final static String PLAYLIST_FILENAME = "Audio542342_playlist.json";
	
	private final static String PLAYLIST_DIR = "Audio542342/playlist_983675_841869_542342";

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Ignores every broadcast while the service is playing some other playlist. Preparing shows
	 * the pause button and resets the time, Stopped zeroes the display and blanks the title unless
	 * it already reads no_track, Playing refreshes the whole playback UI, and Paused starts the
	 * blinking time; every state change redraws the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.selratia.sada_najran.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.selratia.sada_najran.extra.STATE");
				intent.getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
				
				// A state name that is not a PlayerState constant throws IllegalArgumentException,
				// and a missing extra throws NullPointerException.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				
				case Preparing:
					if (audioService != null) {
						Audio542342.this.setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true /* isPlaying */);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					break;
					
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false /* isPlaying */);
					stopBlinking();
					if (statusText != null
							&& !(statusText
									.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}

					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true /* isPlaying */);
					stopBlinking();

					break;

				case Paused:
					updatePlayPauseButtons(false /* isPlaying */);
					if (statusBlinker != null) {
						statusBlinker.start();
					}
					
					break;
					
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selratia.sada_najran.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.selratia.sada_najran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track; non-empty text is blanked when the service is
				// stopped and the title does not already read no_track.
				String text = intent.getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlayerState playerState = audioService.getState();
						if (playerState == AudioService.PlayerState.Stopped) {
							if (statusText != null
									&& !(statusText
											.equals(getString(R.string.no_track)))) {
								text = "";
							}
						}
					}
				}

				setTrackTitle(text);
			} else if ("com.selratia.sada_najran.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service counts as ready only when
				// it is bound and either has no queue or holds the same playlist as the one being
				// replaced.
				boolean serviceReady = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceReady = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio542342_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The stored modes override whatever the loaded playlist carried, before the
					// service and the list see it.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded playlist is saved back at once; the expanded branch below does not
					// save, since expandPlaylist asked the manager to save after expanding.
					savePlaylist();
					
					if (serviceReady) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlayerState.Paused) {
								if (statusBlinker != null) {
									statusBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceReady = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceReady = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio542342_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceReady) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops once expansion reports back, even when the manager returned no
				// playlist.
				stopRefreshAnimation();
			} else if ("com.selratia.sada_najran.Audio542342.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has a visible effect, stopping the spinner; a status name
				// that is not a PlaylistStatus constant throws IllegalArgumentException.
				String statusName =
						intent.getStringExtra(
								"com.selratia.sada_najran.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = 
							PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
	
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			if (!"com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selratia.sada_najran.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}
}
