/*
 * Shows one playlist of audio tracks in a RecyclerView above a play/pause/seek control bar, and
 * drives a bound AudioService by starting it with play, pause, stop, next and previous action
 * intents. Results come back through three LocalBroadcastManager receivers that onStart registers
 * and onStop removes: player state, position and title; ringtone results; and playlist-manager
 * results that replace the `playlist` field. A playlist is either built in memory from resource
 * arrays or, when expandable, loaded, expanded and saved to a JSON file by
 * Audio542338_PlaylistManager. A second bound service, AudioCacheService, handles downloads, and
 * CacheSyncTask reconciles its records with files on disk and with the track the service is
 * playing. Shuffle and repeat modes persist in a named SharedPreferences file, while list scroll
 * and current track go to the activity's own preferences.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own listener for the control-bar buttons and for row clicks and context
 * menus from PlaylistAdapter, so onClick, onItemClick and onCreateContextMenu all read the same
 * `playlist` and `audioService` fields.
 */
public class Audio542338 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares one checker; isParentReachable is its only user and asks it
	 * whether this activity has the "material" theme.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	private static boolean enabledByDefault = true;
	
	/**
	 * Set by onToolbarSwatchReady only when a real swatch colour (not -1) arrives, and then used
	 * as the background of the music_controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; several places
	 * compare it with the no_track string to decide whether to overwrite the title, and it
	 * survives recreation through the "StatusText" key.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set in cacheConnection.onServiceConnected and cleared in onStop after unbinding, so onStart
	 * binds the cache service again only when no binding is live.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * At most one reconcile task at a time: refreshCacheStates cancels the previous one before
	 * starting another, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, saved in onSaveInstanceState only while the dialog
	 * is showing, and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are filled by fillTrackInfo, read by onPrepareDialog for dialog 2,
	 * and each one hides its dialog section when null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for progress dialog 3; a non-null value in saved state
	 * makes onCreate treat track info as pending, which changes the playlist refresh age it asks
	 * for.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it; showTrackInfo and removeTrackInfo clear it when a result arrives.
	 */
	TrackInfoLoader infoTask;
	/**
	 * Declared volatile so a write from another thread is seen on the main thread; isNewStatus
	 * compares live-stream URIs with it, and it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private int displayRotation = -1;
	private boolean resumeFlag;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu replays showRefreshProgress when this is true.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is true whenever the playlist is expandable
	 * and survives recreation through "NeedRefreshAction".
	 */
	private boolean needRefresh;
	/**
	 * True while track info dialog 2 is up; the dialog's button and cancel listeners clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not yet resolved; onCreate replaces it with AppLabels.getLabelId, and the share
	 * paths pass it to AppLabels.getLabel for the fallback text.
	 */
	int defaultColor = -1;
  
	private Playlist playlist;
	private ActiveTask pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means no request in progress; otherwise 1, 2 or 3 for ringtone, notification or alarm,
	 * the same codes used as context-menu group ids and as permission request codes.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the track waiting for a permission result, or -1; set together with
	 * pendingPermissionType and cleared together with it.
	 */
	private int pendingPermissionTrack = -1;
	
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Initial tint for the control bar; applyToolbarColors overwrites it, and secondaryColor, on
	 * first call from onCreate.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set by the connection callback; serviceBinding marks a bind already
	 * requested so onStart does not request a second one before the connection arrives. onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These five flags gate the context-menu entries and their handlers; each starts true and the
	 * code here never changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick so the current-time text alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread; dialog
	 * removal and showing go through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Track to play once both the playlist and the service are available, taken from the launch
	 * intent's "AutoPlayTrack" extra; refreshList or onServiceConnected, whichever runs first with
	 * both present, resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio542338_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the request code requestWriteSettingsPermission uses for the system
		// write-settings screen. When the user granted the right, the flow continues to the
		// storage-permission step with the saved type and track; otherwise the pending request is
		// dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				// Both pending values must still be set; a cancel or a negative answer in the
				// confirm dialog resets them to -1 and stops the chain here.
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
  
	/**
	 * Handles local broadcasts from the audio service, registered in onStart with five actions.
	 * Every branch updates the control bar only; the playlist itself is not changed here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message;
			
			if (!isPlayingThisPlaylist()) {
				// Messages about another playlist are ignored
				return;
			}
			
			if ("com.selratia.sada_najran.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlayerState state;
				
				// The state extra must hold the exact name of a PlayerState constant, since
				// valueOf throws for a missing or unknown name.
				message = intent.getStringExtra("com.selratia.sada_najran.extra.STATE");
				intent.getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
				state = AudioService.PlayerState.valueOf(message);
				switch (state) {
				case Stopped:
					// onStop sets seekBar to null, so a broadcast arriving after a restart looks
					// the view up again before resetting it.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// The title is cleared only when it shows something other than the no_track
					// placeholder, so the placeholder survives a stop.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
					
				case Paused:
					// A paused player keeps the time display blinking; the Stopped, Playing and
					// Preparing branches call stopTimeBlink, which makes it visible again.
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
					
				case Preparing:
					// Preparing shows the service's now-playing text and the pause button at once,
					// before the new position arrives, and resets the bar to 0:00.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				default:
					// Do nothing
					break;
				}
				// Every state change redraws the whole list so each row can reflect the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.selratia.sada_najran.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum set from
					// audioService.getDuration in updateControls, so progress and the time text
					// agree.
					position = intent.getIntExtra("com.selratia.sada_najran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				message = intent.getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track placeholder. Non-empty text is
				// blanked when the service is stopped and the title is already something other
				// than the placeholder, so a late title does not reappear after a stop: stopped
				// with statusText "" turns incoming "Song A" into "".
				if ((message == null) || (message.length() == 0)) {
					message = getString(R.string.no_track);
				}
				else {
					if ((audioService != null) && 
						(audioService.getState() == AudioService.PlayerState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				}
				setTrackTitle(message);
			}
			else if ("com.selratia.sada_najran.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.selratia.sada_najran.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without the extra leaves the
				// title as it was.
				message = intent.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Neither result is shown to the user
			if ("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selratia.sada_najran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Reacts to Audio542338_PlaylistManager results. LOADED and EXPANDED swap in the manager's
	 * current playlist while keeping the user's shuffle and repeat modes; NOT_LOADED starts an
	 * expansion; an expansion error only hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist currentPlaylist;
				final boolean wasPlaying;
				Playlist.RepeatMode prevRepeatMode;
				Playlist.ShuffleMode prevShuffleMode;
				
				// Computed before `playlist` is replaced, because isSamePlaylist compares the
				// service's list with the old one. It is true when the service has no playlist or
				// already holds this one, and only then is the new list pushed into the service
				// below.
				wasPlaying = (audioService != null) &&
								(
								(audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist)
								);
				
				// Read before replacing the playlist so the freshly loaded list takes the user's
				// current modes rather than the ones stored in the file.
				prevRepeatMode = getRepeatMode();
				prevShuffleMode = getShuffleMode();
				currentPlaylist = Audio542338_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					
					// Gives the service the new list while carrying over the service's current
					// track and player state, then the adapter is pointed at it by refreshList.
					relinkPlaylist(playlist);
					
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the LOADED path saves here; the EXPANDED path relies on the
					// SAVE_AFTER_EXPANDING extra that expandPlaylist sends to the manager.
					savePlaylist();
					
					if (wasPlaying) {
						// Every hand-off of a playlist to the service in this activity pairs
						// setPlaylist with startIndex = 0.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateControls();
					// If the service is paused on this playlist, the time display resumes blinking
					// after updateControls has reset it.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist file could be read, so the tracks are rebuilt from the
				// resource arrays through an expansion.
				expandPlaylist();
			}
			else if ("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist currentPlaylist;
				final boolean wasPlaying;
				Playlist.RepeatMode prevRepeatMode;
				Playlist.ShuffleMode prevShuffleMode;
				
				wasPlaying = (audioService != null) &&
							(
							(audioService.getPlaylist() == null) ||
							audioService.getPlaylist().isSamePlaylist(playlist)
							);
				prevRepeatMode = getRepeatMode();
				prevShuffleMode = getShuffleMode();
				currentPlaylist = Audio542338_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					
					relinkPlaylist(playlist);
					
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not the manager had a playlist, so the refresh spinner never
				// stays up after an expansion reports back.
				hideRefreshProgress();
			}
			else if ("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS");

				if (message != null) {
					// The status extra carries a PlaylistStatus name; ERROR_LOADING and
					// ERROR_SAVING are received but change nothing on screen.
					switch (PlaylistStatus.valueOf(message)) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
						
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass that reconciles each row's cache record with the file on disk and with what
	 * the audio service is playing, returning a Boolean that says whether any record changed. The
	 * `activity` field must be set before execute, as refreshCacheStates does; results are drawn
	 * by onPostExecute on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio542338 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] x) {
			CacheItem item;
			String url;
			CacheItem.CacheState state;
			boolean localChanged;
			
			// Stays false unless a record was rewritten, which lets onPostExecute skip a needless
			// redraw.
			localChanged = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean onWifi;
				boolean connected;
				AudioItem curItem;
				
				// Look for state inconsistencies and other problems
				onWifi = NetworkState.canUseCache();
				// Both checks are taken once for the whole pass, so a network change during the
				// loop does not affect rows already checked.
				connected = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service plays another playlist, curItem is AudioItem.empty() and
					// each row is compared with that instead of with the service's track.
					boolean isSameSet = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isSameSet) {
						curItem = activity.audioService.getCurrentItem();
					}
					else {
						curItem = AudioItem.empty();
					}
					for (int i = 0, max = activity.playlist.size(); i < max; i++) {
						// Checked before each row, so cancel(true) from refreshCacheStates or
						// onStop ends the loop at the next row.
						if (isCancelled()) {
							break;
						}
						AudioItem rssItem = activity.playlist.getItem(i);
						
						if (rssItem != null) {
							url = rssItem.uri;
							boolean isCurrent = rssItem.isSameAs(curItem);
							
							if (activity.audioCacheService.isContained(url)) {
								item = activity.audioCacheService.getItem(url);
								// A pinned record stays complete only if the cache may be used, a
								// file path is recorded and the file exists. For example, a pinned
								// item whose file exists while canUseCache returns false is marked
								// incomplete with setComplete(uri, false).
								if (item.pinned) {
									// It should be cached
									boolean sane = onWifi &&
											(activity.audioCacheService != null) &&
											(item.filePath != null) &&
											(item.filePath.length() > 0) &&
											new File(activity.audioCacheService.getPath(url)).exists();
									
									if (!sane) {
										activity.audioCacheService.setComplete(rssItem.uri, false);
										localChanged = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// If there is no local file, reset the item state
									boolean sane = onWifi &&
											(activity.audioCacheService != null) &&
											(item.filePath != null) &&
											(item.filePath.length() > 0) &&
											new File(activity.audioCacheService.getPath(url)).exists();
									
									if (sane) {
										activity.audioCacheService.setComplete(rssItem.uri, true);
									}
									else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									localChanged = true;
								}
								
								// state is read from the item fetched above, not looked up again
								// after the updates made in this row.
								state = item.state;
								// With a connection back, queued downloads of non-live,
								// downloadable items are queued again.
								if (connected && (state == CacheItem.CacheState.QUEUED)) {
									if (rssItem.isCacheable() && !rssItem.type.isLiveStream()) {
										activity.audioCacheService.enqueue(rssItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// A record left as PLAYING or STREAMING is downgraded to
									// STOPPED unless it is the service's current track in this
									// playlist.
									if (!isSameSet || !isCurrent) {
										// The cache says it is playing, but the service is playing something else
										activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										localChanged = true;
									}
								}
							}
							
							// Runs whether or not the cache already holds the URL: the service's
							// current track is stamped STREAMING, PLAYING or PAUSED from the live
							// player state, overriding anything set earlier for this row.
							if (isSameSet && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									localChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									localChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file checks run; no play state is
					// compared or rewritten.
					for (int i = 0, max = activity.playlist.size(); i < max; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem rssItem = activity.playlist.getItem(i);
						
						if (rssItem != null) {
							url = rssItem.uri;
							if (activity.audioCacheService.isContained(url)) {
								item = activity.audioCacheService.getItem(url);
								if (item.pinned) {
									boolean sane = onWifi &&
											(activity.audioCacheService != null) &&
											(item.filePath != null) &&
											(item.filePath.length() > 0) &&
											new File(activity.audioCacheService.getPath(url)).exists();
									
									if (!sane) {
										activity.audioCacheService.setComplete(rssItem.uri, false);
										localChanged = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// If there is no local file, reset the item state
									boolean sane = onWifi &&
											(activity.audioCacheService != null) &&
											(item.filePath != null) &&
											(item.filePath.length() > 0) &&
											new File(activity.audioCacheService.getPath(url)).exists();
									
									if (sane) {
										activity.audioCacheService.setComplete(rssItem.uri, true);
									}
									else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									localChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			
			// Boxed because this raw AsyncTask passes its result to onPostExecute as an Object.
			return new Boolean(localChanged);
		}

		@Override
		protected final void onPostExecute(Object x) {
			// The list is redrawn only when something changed and the recycler view still exists.
			boolean localChanged = ((Boolean)x).booleanValue();
			
			if (!isCancelled()) {
				// Refresh the list to reflect the corrected states
				if (localChanged && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		Playlist.RepeatMode repeatMode;
		
		if (v == null) {
			return;
		}
		
		switch (v.getId()) {
		// Hands this playlist to the service and starts the play action with the playlist's
		// current index, or 0 when there is no playlist; without a bound service the button does
		// nothing.
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
				                         this, audioService.getClass());
				intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
				                         this, audioService.getClass());
				startService(intent);
			}
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
				                         this, audioService.getClass());
				startService(intent);
			}
			break;
			
		case R.id.prev:
			// When the service is playing this playlist it moves the track; otherwise only the
			// playlist's own cursor steps back and the list redraws, with no playback started.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
				                         this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case R.id.next:
			// Same split as previous: the service advances when it owns this playlist, otherwise
			// the playlist advances with reason MANUAL and only the highlight moves.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
				                         this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case R.id.indicator_shuffle:
			// Two-state toggle: SEQUENTIAL goes to SHUFFLE and any other mode back to SEQUENTIAL,
			// each with a confirming toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
			
		case R.id.indicator_repeat:
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a press while on
			// ONE_TRACK sets ALL_TRACKS and shows repeating_all_songs.
			repeatMode = getRepeatMode();
			switch (repeatMode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
				
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
				
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			}
			break;
		}
	}
   
	/**
	 * Always returns "audio_event": the lower-cased type name plus the suffix.
	 */
	private static String getEventName() {
		String suffix = "_event";
		
		return "Audio".toLowerCase() + suffix;
	}
	
	/**
	 * Maps a RingtoneManager type to its display string for toasts; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int typeStringId;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeStringId = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeStringId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			typeStringId = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeStringId);
	}
	
	private boolean hasPhone() {
		TelephonyManager manager;
		
		manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so only a device reporting
		// PHONE_TYPE_NONE loses the ringtone option.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; older releases grant the right at install
		// time, so true is returned there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent shareIntent;
		// The item id carries the playlist index, because onCreateContextMenu adds each entry with
		// the index as its id and the action as its group.
		int index = menuItem.getItemId();
		int groupId;
		boolean handled = false;
		
		// An item added without an index (id -1) goes straight to the superclass; every known
		// group returns true even when its feature flag is off.
		if (index != -1) {
			groupId = menuItem.getGroupId();
			switch (groupId) {
			case 1:
				// Groups 1 to 3 pass their group id as the sound type. When system settings are
				// writable the flow goes straight to the storage-permission step; otherwise the
				// write-settings screen comes first and onActivityResult resumes the flow.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
				
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
				
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				// Shares the describeTrack text for the pressed row, falling back to the app label
				// in the listening_to format when that text is empty; a missing row or playlist
				// shows an error toast and nothing is sent.
				if (shareEnabled) {
					String message = "";
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							message = describeTrack(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppLabels.getLabel(this, defaultColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							
						}
						else {
							message = getString(R.string.error_could_not_get_selected_item);
							shareIntent = null;
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
					else {
						message = getString(R.string.error_no_playlist);
						shareIntent = null;
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				
			case 6:
				// Remembers the row and opens progress dialog 3; onPrepareDialog reads
				// pendingTrackItem and starts the matching info fetch.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrackItem = item;
						showDialog(3);
					}
				}
				break;
				
			case 11:
				// Download-then-play for a cacheable, non-live track: a PLAY intent for the
				// service is wrapped in a PendingIntent that the cache service receives, along
				// with a PendingIntent that reloads the playlist file through the manager.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					
					if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
						// The play and load PendingIntents each take a separate
						// RequestCodes.next() value, so the system keeps them as two different
						// PendingIntents.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.selratia.sada_najran.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX",
								Audio542338_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.selratia.sada_najran.extra.TITLE", title);
						}
						Intent loadIntent = Audio542338_PlaylistManager.createLoadIntent(this, "Audio542338_playlist.json");
						playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the download is requested directly;
						// otherwise the same request goes out as a DOWNLOAD intent with the URI,
						// the autoplay flag and the play PendingIntent as extras.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, pendingPlay);
						}
						else {
							Intent intent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null,
			                        getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.sada_najran.extra.FROM_URI", item.uri);
							intent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", true);
							intent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
			case 12:
				// Queues a download without autoplay, by direct call when the cache service is
				// bound and by a DOWNLOAD intent with AUTOPLAY false when it is not.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					
					if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueue(item.uri);
						}
						else {
							Intent intent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null,
			                        getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.sada_najran.extra.FROM_URI", item.uri);
							intent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			case 13:
				// Cancelling needs the bound cache service; without it the selection is ignored.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item = playlist.getItem(index);
					
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
				
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			case 16:
				// Pause (16) and stop (17) act only when the pressed row is the service's current
				// track in this same playlist, and both turn auto-resume off first.
				if ((audioService != null) &&
					(playlist != null) &&
					(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
											   this, audioService.getClass());
					startService(intent);
				}
				break;
				
			case 17:
				if ((audioService != null) &&
					(playlist != null) &&
					(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
											   this, audioService.getClass());
					startService(intent);
				}
				break;
				
			case 18:
				// Rewind: the current track seeks to 0 and its stored progress is reset; any other
				// row only has its stored progress reset, which needs the cache service. The list
				// redraws only when one of these happened.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						handled = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:
				// Deletes the downloaded file for the row, through the bound cache service or a
				// DELETE intent when it is not bound.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownloaded(item.uri);
						}
						else {
							Intent intent = new Intent("com.selratia.sada_najran.AudioCache.action.DELETE", null,
			                        getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.sada_najran.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}
    	
        return super.onContextItemSelected(menuItem);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
		// is fetched; other ids go to the superclass.
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView because onPrepareDialog looks its child
			// views up on every show; both the button and a cancel clear showingTrackInfo.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog =
				new AlertDialog.Builder(this)
					.a(R.string.track_info_dialog_title)
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.a();
			break;
			
		case 3:
			ProgressDialog pdialog = new ProgressDialog(this);
			
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running fetch, forgets the pending track
			// and discards the dialog, but only when a fetch is actually running.
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackItem = null;
						Audio542338.this.removeDialog(3);
					}
				}
			});
			
			dialog = pdialog;
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		boolean trackInfoPending;
		
		super.onCreate(savedInstanceState);
		
		// Must come before onStart, which registers all three receivers through this manager.
		localBroadcast = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio542338_activity_title);

		// The control bar is inflated from a stub; NO_ID keeps the id declared in the layout,
		// which onToolbarSwatchReady uses to find the bar.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The fields may already hold views, so lookups happen only when null; the same lazy
		// pattern is used in updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		
		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}
		
		// Set up the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since the view is used here without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultColor == -1) {
			defaultColor = AppLabels.getLabelId(this);
		}
		
		// A saved state restores the dialog, title and refresh flags. trackInfoPending becomes
		// true if the info dialog was showing or a fetch was under way.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		
		intent = getIntent();
		// Read only on a fresh launch, so a rotation does not replay the autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// If a load or an expand is already running in the manager, a second one is not started:
		// its broadcast brings the playlist. Only the flags are restored, or recomputed on a fresh
		// launch.
		if (Audio542338_PlaylistManager.isLoading(this)) {
			// Don't start another one!
			if (savedInstanceState == null) {
				// On a fresh launch during a running load, both flags are recomputed from the
				// resource arrays with one chained assignment.
				playlistExpandable =
						needRefresh = Playlist.isExpandable(this, R.array.Audio542338_track_types, R.array.Audio542338_track_files);
			}
			if (Audio542338_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio542338_track_types, R.array.Audio542338_track_files);
			// Expandable playlists are loaded by the manager with a maximum age of 86400000 ms,
			// which is 24 hours, or with 0 when track info was pending at recreation.
			if (playlistExpandable) {
				needRefresh = true;
				refreshPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built in memory from the four resource arrays with
				// the stored modes, and the list is shown at once without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.playlistId = "Audio542338/playlist_983675_841869_542338";
				expander = expander.addTracks(this,
									R.array.Audio542338_track_files,
									R.array.Audio542338_track_titles,
									R.array.Audio542338_track_descriptions,
									R.array.Audio542338_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
		
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to derive the primary colour from the toolbar theme until a
        // swatch arrives.
        applyToolbarColors(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		
        // Share is forced into the action bar with its own icon; with sharing off the entry is
        // removed.
        if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
        else {
        	menu.removeItem(R.id.share);
        }

        // The refresh item is kept, and its reference stored for showRefreshProgress, only for
        // expandable playlists; a progress request made before the menu existed is applied now.
        if (needRefresh) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressWhenReady) {
	        	showRefreshProgress();
	        }
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdHelper.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and forgets the pending track before the activity goes
		// away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = false;
				
        switch (item.getItemId()) {
        case R.id.refresh:
   			// The scroll position and current track are stored before the expansion replaces the
   			// list.
   			savePlaybackState();
        	expandPlaylist();
        	getEventName();
        	getActivityTitleForAnalytics();
        	handled = true;
        	break;

			// The shuffle cases leave handled false, so the item also goes to the superclass and
			// its result decides the return value.
			case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        		
			case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        		
        	case R.id.repeat_mode_off:
        		// Repeat changes from the menu need a playlist; with none the item is passed to
        		// the superclass.
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			handled = true;
        		}
        		break;
        		
        	case R.id.repeat_mode_all:
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
        			handled = true;
        		}
        		break;
        		
        	case R.id.repeat_mode_single:
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			handled = true;
        		}
        		break;
        		
        	case R.id.goto_current_track:
        		// This entry only shows the no_current_track toast.
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
        		break;
        		
        	case R.id.stop:
        		if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
        		}
           		handled = true;
           		break;
           		
        	case R.id.share:
        		intent = null;
        		String message = "";
        		// With a track in the service, the text is listening_to filled with the
        		// now-playing text, and a remote item's URI is appended after a space; for example
        		// now-playing "Song A" on a remote item gives the listening_to text for "Song A",
        		// a space, and that item's URI. Without a service track, the playlist's current
        		// row is described instead.
        		if ((audioService != null) && audioService.hasTrack()) {
    				message = audioService.getNowPlayingText();
    				if ((message != null) && (message.length() > 0) && !message.equals(getString(R.string.no_track))) {
    					message = getString(R.string.listening_to, message);
    				}
    				else {
    					message = "";
    				}
    				
    				AudioItem item2 = audioService.getCurrentItem();
    				if ((item2 != null) && item2.isRemote()) {
    					if (message.length() > 0) {
    						message += " ";
    					}
    					message += item2.uri;
    				}
        		}
        		else if (playlist != null) {
        			if (playlist.getCurrentIndex() != -1) {
        				message = describeTrack(playlist.getCurrentItem());
        			}
        		}
        		// An empty message falls back to the app label in the listening_to format, so a
        		// share is normally always offered.
        		if (message.length() == 0) {
        			message = getString(R.string.listening_to, AppLabels.getLabel(this, defaultColor));
        		}

        		if (message.length() > 0) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
				}
        		
        		if (intent != null) {
					startActivity(intent);
        		}
           		handled = true;
           		break;
        }
        
        if (!handled) {
        	if (!super.onOptionsItemSelected(item)) {
        		return false;
        	}
        }
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Scroll and track are saved on every pause, and resumeFlag is cleared here.
		savePlaybackState();
		resumeFlag = false;
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	View detailsView;
    	TextView textView;
    	View divider;
    	
    	switch (id) {
    	case 2:
    		// Dialog 2 is filled only while showingTrackInfo is set, which covers both a fresh
    		// result and a dialog restored after recreation.
    		if (showingTrackInfo && (trackInfoView != null)) {
    	    	textView = (TextView)trackInfoView.findViewById(R.id.title_text);
    	    	if (textView != null) {
    	    		textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
    	    	}
    	    	
    	    	detailsView = trackInfoView.findViewById(R.id.artist_heading);
    	    	divider = trackInfoView.findViewById(R.id.artist_line);
    	    	textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    	    	// Artist, album, year, the trackInfoShoutcast text and description each show their
    	    	// heading, divider and text together when the value is non-empty and hide all
    	    	// three otherwise.
    	    	if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
    	    		if (detailsView != null) {
    	    			detailsView.setVisibility(View.VISIBLE);
    	    		}
    	    		if (divider != null) {
    	    			divider.setVisibility(View.VISIBLE);
    	    		}
    	    		if (textView != null) {
		    			textView.setText(trackInfoArtist);
		    			textView.setVisibility(View.VISIBLE);
    	    		}
    	    	}
    	    	else {
    	    		if (detailsView != null) {
    	    			detailsView.setVisibility(View.GONE);
    	    		}
    	    		if (divider != null) {
    	    			divider.setVisibility(View.GONE);
    	    		}
    	    		if (textView != null) {
    	    			textView.setVisibility(View.GONE);
    	    		}
    	    	}
    	    	
    	    	detailsView = trackInfoView.findViewById(R.id.album_heading);
    	    	divider = trackInfoView.findViewById(R.id.album_line);
    	    	textView = (TextView)trackInfoView.findViewById(R.id.album_text);
    	    	if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
    	    		if (detailsView != null) {
    	    			detailsView.setVisibility(View.VISIBLE);
    	    		}
    	    		if (divider != null) {
    	    			divider.setVisibility(View.VISIBLE);
    	    		}
    	    		if (textView != null) {
    	    			textView.setText(trackInfoAlbum);
    	    			textView.setVisibility(View.VISIBLE);
    	    		}
    	    	}
    	    	else {
	    			if (detailsView != null) {
	    				detailsView.setVisibility(View.GONE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    	    	}

    	    	detailsView = trackInfoView.findViewById(R.id.year_heading);
    	    	divider = trackInfoView.findViewById(R.id.year_line);
    	    	textView = (TextView)trackInfoView.findViewById(R.id.year_text);
    	    	if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
    	    		if (detailsView != null) {
    	    			detailsView.setVisibility(View.VISIBLE);
    	    		}
    	    		if (divider != null) {
    	    			divider.setVisibility(View.VISIBLE);
    	    		}
    	    		if (textView != null) {
    	    			textView.setText(trackInfoYear);
    	    			textView.setVisibility(View.VISIBLE);
    	    		}
    	    	}
    	    	else {
	    			if (detailsView != null) {
	    				detailsView.setVisibility(View.GONE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    	    	}

    	    	detailsView = trackInfoView.findViewById(R.id.shoutcast_heading);
    	    	divider = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
    	    		if (detailsView != null) {
    	    			detailsView.setVisibility(View.VISIBLE);
    	    		}
    	    		if (divider != null) {
    	    			divider.setVisibility(View.VISIBLE);
    	    		}
    	    		if (textView != null) {
    	    			textView.setText(trackInfoShoutcast);
    	    			textView.setVisibility(View.VISIBLE);
    	    		}
    			}
    			else {
	    			if (detailsView != null) {
	    				detailsView.setVisibility(View.GONE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    			}

    	    	detailsView = trackInfoView.findViewById(R.id.description_heading);
    	    	divider = trackInfoView.findViewById(R.id.description_line);
    	    	textView = (TextView)trackInfoView.findViewById(R.id.description_text);
    	    	if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
    	    		if (detailsView != null) {
    	    			detailsView.setVisibility(View.VISIBLE);
    	    		}
    	    		if (divider != null) {
    	    			divider.setVisibility(View.VISIBLE);
    	    		}
    	    		if (textView != null) {
    	    			textView.setText(trackInfoDescription);
    	    			textView.setVisibility(View.VISIBLE);

    	    			// Restore the saved scroll position once the view is laid out
    	    			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    	    			if (scrollView != null) {
    	    				scrollView.post(new Runnable() {
    	    					@Override
    	    					public void run() {
    	    						scrollView.scrollTo(0, trackInfoScrollY);
    	    					} 
    	    				});
    	    			}
    	    		}
    	    	}
    	    	else {
	    			if (detailsView != null) {
	    				detailsView.setVisibility(View.GONE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    	    	}
    		}
    		break;
    		
    	case 3:
    		// Dialog 3 starts the fetch for pendingTrackItem. Live streams use MetadataFetchTask
    		// when their URI differs from lastBadHtml and otherwise show empty info at once;
    		// bundled assets use AssetInfoTask and other tracks RemoteInfoTask.
    		final AudioItem trackItem = pendingTrackItem;
    		if (trackItem != null) {
	    		if (trackItem.type.isLiveStream()) {
	    			if (isNewStatus(trackItem.uri)) {
	    				pendingTrackItem = trackItem;
	    				
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio542338_MetadataLoadCallback(this, trackItem));
						infoTask = metadataTask;
						metadataTask.execute(new String[]{trackItem.uri});
	    			}
	    			else {
	    				showTrackInfo(trackItem, DownloadResult.empty());
	    			}
	    		}
	    		else {
	    			pendingTrackItem = trackItem;
	    			
					TrackInfoCallback listener;
	    			
	    			listener = new Audio542338_TrackInfoReadyCallback(this, trackItem);

					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener, new Audio542338_UnableToGetTrackInfoRunnable(this));
						infoTask = assetTask;

						// Assets live under the playlist folder when one is set: folder "tracks"
						// and URI "a.mp3" open "tracks/a.mp3".
						try {
							String fileName = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException e) {
							// openFd throws for a missing asset; the fetch state is cleared and
							// the empty-info runnable is posted instead.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio542338_EmptyTrackInfoRunnable(this, trackItem));
							}
						}
					}
	    			else {
	    				RemoteInfoTask remoteTask = new RemoteInfoTask(listener, new Audio542338_UnableToGetTrackInfoRunnable(this));
	    				infoTask = remoteTask;
	    				remoteTask.execute(new String[]{trackItem.uri});
	    			}
	    		}
    		}
    		else if (handler != null) {
    			// With no pending track, for example after the fetch state was cleared, the
    			// progress dialog is removed from a posted runnable rather than during this
    			// prepare call.
    			handler.post(new Runnable() {
    				@Override
        			public void run() {
						removeDialog(3);
    				}
    			});
    		}
    		break;
    	}
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem root;
		SubMenu submenu;
    	
    	// Checks the submenu entry matching the stored shuffle mode and, below, the repeat mode;
    	// an unlisted repeat mode checks off.
    	root = menu.findItem(R.id.shuffle_mode);
    	if (root != null) {
        	submenu = root.getSubMenu();
        	if (submenu != null) {
        		root =
        				submenu.findItem(
        						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (root != null) {
        			root.setChecked(true);
        		}
        	}
    	}

    	root = menu.findItem(R.id.repeat_mode);
    	if (root != null) {
        	submenu = root.getSubMenu();
        	if (submenu != null) {
        		Playlist.RepeatMode repeatMode;
        		int id;
        		
        		repeatMode = getRepeatMode();
        		switch (repeatMode) {
        		case ALL_TRACKS:
        			id = R.id.repeat_mode_all;
        			break;
        			
        		case ONE_TRACK:
        			id = R.id.repeat_mode_single;
        			break;
        			
        		case OFF:
        		default:
        			id = R.id.repeat_mode_off;
        			break;
        		}
        		
        		root = submenu.findItem(id);
        		if (root != null) {
            		root.setChecked(true);
        		}
        	}
    	}

    	return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request codes are the sound types 1 to 3 that requestRingtonePermission passes, so a
		// grant sets the saved track as that kind of sound. The pending values are cleared for
		// every code, granted or not.
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on return: a manager status of EXPANDED expands
		// again, while SAVED reloads the file with the 24-hour maximum age.
		if (playlistExpandable) {
			PlaylistStatus status;
			
	        AdHelper.resume();
			status = Audio542338_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity retains state for a configuration change.
		resumeFlag = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
   
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		View scrollView;
		
		// The pending track is saved so a recreated activity knows an info fetch was under way.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Binding uses a START action intent carrying player type 0; serviceBinding is set first
		// so a second onStart before the connection arrives does not bind twice.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceBinding) {
				Intent intent;
				
				serviceBinding = true;
				intent = new Intent("com.selratia.sada_najran.audio.action.START", null,
		                           this, AudioService.class);
				intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			// The cache service is bound without a pending flag, so a second onStart before its
			// connection arrives binds it again.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls them, so each start pairs with one stop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.sada_najran.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.sada_najran.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.sada_najran.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.sada_najran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.sada_najran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.sada_najran.Audio542338.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Runs before the service connects, so the controls first show the no-track state and are
		// refreshed in onServiceConnected.
		updateControls();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is written on every stop unless the manager is already saving.
		if (playlistExpandable && !Audio542338_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding clears both flags so the next onStart binds afresh; receivers are removed so
		// no broadcast reaches a stopped screen.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so the next use looks them up again; the refresh spinner is
		// hidden because the menu item may change.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	private SharedPreferences getPreferences3() {
		// A named file separate from getPreferences, shared by the shuffle and repeat getters and
		// setters under the keys PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.selratia.sada_najran.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int toolbarTextColor) {
		// -1 means no swatch colour; the text colour is still forwarded so the controls get
		// tinted.
		if (defaultColor != -1) {
			toolbarColor = defaultColor;

			LinearLayout layout= (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(toolbarTextColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected boolean isParentReachable() { return parentChecker.hasTheme(this, "material"); }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	public void onItemClick(int index) {
		// A negative index, such as a stale position, is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		AudioItem item;
		
		// Each entry uses the row index as its item id and its action as its group, which
		// onContextItemSelected decodes; invalid indexes get no menu. Track info is offered only
		// when the row has an item, and the ringtone entry only on a device with a phone.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private void applyToolbarColors(int textColor) {
		// -1 means derive the primary colour from the toolbar theme; any other value is used as
		// is. The secondary colour starts equal to the primary and is derived from the theme when
		// the attribute resolves, otherwise the two stay equal.
		if (textColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
			}
		}
		else {
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
		}
		
		// Transport buttons and time texts take the primary colour; shuffle and repeat start with
		// the secondary one, and updateShuffleIcon and updateRepeatIcon retint them by mode.
		ImageView button;
		button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		
		button = (ImageView)findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	private void playTrack(int index) {
		Intent intent;
		PlaylistAdapter adapter;
		AudioItem item;
		
		if (playlist != null) {
			// The playlist index moves first, so even without a service the chosen row becomes
			// current.
			playlist.setCurrentIndex(index);
		}
		// The adapter must be a PlaylistAdapter; playback starts only when it returns an item for
		// the index and the service is bound.
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			
			intent = new Intent(audioService.getPlayAction(), null,
									this, audioService.getClass());
			// The index goes in the intent; the service was given this playlist just above.
			intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", index);
			startService(intent);
			
			trackTitleView = null;
			
			// When the connection is not yet live, the play intent is also used to bind, and
			// onServiceConnected refreshes the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent,
							serviceConnection,
							BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}
	
	private void refreshPlaylist(long expiration) {
		Intent intent;
      	
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the maximum
		// age is passed through unchanged.
		intent = new Intent("com.selratia.sada_najran.Audio542338.PlaylistManager.action.LOAD", null,
				                 this, Audio542338_PlaylistManager.class);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542338_playlist.json");
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent;
		
		intent = new Intent("com.selratia.sada_najran.Audio542338.PlaylistManager.action.EXPAND", null,
				                 getApplicationContext(), Audio542338_PlaylistManager.class);
		
		// The manager is first given a playlist carrying this id, source, modes and owner but no
		// tracks; the resource ids sent below supply the tracks, and the result comes back as
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio542338/playlist_983675_841869_542338";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio542338_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542338_track_files);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542338_track_titles);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542338_track_descriptions);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542338_track_types);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542338_playlist.json");
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
   
	private void savePlaylist() {
		Intent intent;
		
		intent = new Intent("com.selratia.sada_najran.Audio542338.PlaylistManager.action.SAVE", null,
							this, Audio542338_PlaylistManager.class);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542338_playlist.json");

		// Notify the manager of the current playlist. Does not set the playlist in the service
		Audio542338_PlaylistManager.setCurrentPlaylist(playlist);
      
		startService(intent);
	}
   
	private void setAsSound(int index, int type) {
		Intent intent;
		
		// External storage must be mounted. Live streams and, on devices without a phone,
		// ringtones are refused with a toast; otherwise SetRingtoneService gets the item, the
		// playlist folder and the type, and reports back to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
									   Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
									   R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
					}
					else {
						intent = new Intent(this, SetRingtoneService.class);
						
						intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selratia.sada_najran.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
						   Toast.LENGTH_LONG).show();
		}
	}
	   
	private void savePlaybackState() {
		int first;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is fully visible; refreshList
			// scrolls back to it.
			first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					
					// Player state is saved by enum name and the current track by index; commit
					// writes synchronously before the activity pauses.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
   
	/** Reconciles the rows' cache records in the background (CacheSyncTask). */
	private void refreshCacheStates() {
		// The earlier task is cancelled so only the latest pass reports changes.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}
	
	private void refreshList() {
		int first;
		SharedPreferences prefs;
		
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter; later calls only swap its playlist, keeping the same
		// adapter instance.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542338));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Cache states can only be reconciled once the cache service is bound; cacheConnection
		// starts the same task when it connects.
		if (audioCacheService != null) {
			refreshCacheStates();
		}
		
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			first = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(first);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// Autoplay needs both the playlist and the service. It plays only when the service is
			// stopped, or paused on another playlist, so running playback is not interrupted; an
			// explicit track wins over autoPlayPending, and autoPlayTrack is consumed even when
			// nothing is played.
			if (autoPlayTrack >= 0) {
				boolean isSameSet = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSameSet)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isSameSet = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSameSet)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	   
	private void updateControls() {
		int index;
		int total;
		
		// The seek bar is looked up on every call because onStop drops the cached view.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service owning this playlist, every control resets to zero and the
			// no-track title, and the list redraws.
			if ((audioService == null) || !isPlayingThisPlaylist()) {
				// The service isn't playing this playlist, so reset the controls
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				
				setTrackTitle(getString(R.string.no_track));
				
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so seek positions and broadcast
					// positions share one scale.
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced only when no view is cached yet or it shows the
					// placeholder, so a newer error or status text is not overwritten.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					index = audioService.getPosition();
					if (index != -1) {
						seekBar.setProgress(index);
						setCurrentTime(TimeFormatter.format(index));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					total = audioService.getDuration();
					// A duration of -1, meaning unknown, shows 0:00.
					setTotalTime((total != -1) ? TimeFormatter.format(total) : "0:00");
					if (audioService.isPlaying()) {
						// While playing, progressRunnable updates the bar once a second and
						// reschedules itself.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// Only user drags seek; programmatic setProgress calls pass fromTouch
						// false. The time text follows the thumb even when another playlist is
						// playing, but the player seeks only on this one.
						if (fromTouch && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}					
				});
				
				// The play/pause pair is chosen from the live player state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
   	}
	
	private boolean isPlayingThisPlaylist() {
		// True only when both exist and the service's playlist is the same as this one.
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs;
		Playlist.ShuffleMode mode = null;
		
        prefs = getPreferences3();
        if (prefs != null) {
        	// The stored name is turned back into the enum, defaulting to SEQUENTIAL; an unknown
        	// stored name throws. The playlist and service fallbacks below run only when the
        	// preferences are null.
        	mode =
        			Playlist.ShuffleMode.valueOf(
        					prefs.getString(
        							"PLAYLIST_MODE",
        							Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.shuffleMode;
        	}
        	else if (audioService != null) {
        		mode = audioService.getShuffleMode();
        	}
        	else {
        		mode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
        
        return mode;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs;
		Playlist.RepeatMode mode = null;
		
        prefs = getPreferences3();
        if (prefs != null) {
        	// Same scheme for repeat, defaulting to OFF, so a fresh install starts with repeat
        	// off.
        	String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        	mode = Playlist.RepeatMode.valueOf(name);
        }
        
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.repeatMode;
        	}
        	else if (audioService != null) {
        		mode = audioService.getRepeatMode();
        	}
        	else {
        		mode = Playlist.RepeatMode.OFF;
        	}
        }
        
        return mode;
	}
   
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		// The new mode goes to the service, the local playlist, the icon and preferences in that
		// order, then the toast is shown when a message is given.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		prefs = getPreferences3();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist servicePlaylist;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		// Turning shuffle on reorders the local playlist at once. The service's playlist also gets
		// the mode, and is shuffled too unless isIdentical matches it to the local playlist
		// shuffled just above.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.isIdentical(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		prefs = getPreferences3();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		int color;
		
		if (button != null) {
			// SEQUENTIAL restores the plain icon in the secondary colour; SHUFFLE keeps the
			// current drawable and tints it with the primary colour to show it is active.
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
				
			case SHUFFLE:
				color = primaryColor;
				break;
				
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		int color;
		
		if (view != null) {
			// OFF uses the plain icon in the secondary colour, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon, both in the primary colour.
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
				
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
				
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
				
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setCurrentTime(String text) {
		// The view is found once and cached; setTotalTime follows the same pattern.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void requestRingtonePermission(int type, int index) {
        String permission;
        int access;
        
        // The type and track are stored first, because the dialog callback and
        // onRequestPermissionsResult read them later.
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        access = ContextCompat.checkSelfPermission(this, permission);
        // Without storage permission the system request uses the sound type as its request code,
        // preceded by a confirm dialog when the platform asks for a rationale; with permission
        // granted the sound is set at once.
        if (access != PackageManager.PERMISSION_GRANTED) {
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        		// Explain to the user why we need to do this
        		showConfirmDialog(getString(R.string.file_save_permission_request),
        					new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int whichButton){
				        	   switch(whichButton){
				        	   case DialogInterface.BUTTON_POSITIVE:
					               ActivityCompat.requestPermissions(Audio542338.this,
					            		   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
				        	   	   break;
				        	   		
				        	   case DialogInterface.BUTTON_NEGATIVE:
				        	   default:
				        		   pendingPermissionType = -1;
				        		   pendingPermissionTrack = -1;
					               break;
				        	   }
				           }
						},
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
				        		pendingPermissionType = -1;
				        		pendingPermissionTrack = -1;
							}
						});
        	}
        	else {
               	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        	}
        }
        else {
        	switch (type) {
        	case 1:
	        	setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        		break;
        		
        	case 2:
        		setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        		
        	case 3:
        		setAsSound(index, RingtoneManager.TYPE_ALARM);
        		break;
        	}
        	pendingPermissionType = -1;
        	pendingPermissionTrack = -1;
        }
	}
	
	private void requestWriteSettingsPermission(int type, final int index) {
		// Opens the system write-settings screen for this package with request code 50;
		// onActivityResult picks up the stored type and track when the user returns.
		pendingPermissionType = type;
		pendingPermissionTrack = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
					new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int whichButton){
			        	   switch(whichButton){
			        	   case DialogInterface.BUTTON_POSITIVE:
		                   Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                   intent.setData(Uri.parse("package:com.selratia.sada_najran"));
		                   startActivityForResult(intent, 50);
			        	   	   break;
			        	   		
			        	   case DialogInterface.BUTTON_NEGATIVE:
			        	   default:
			        		   pendingPermissionType = -1;
			        		   pendingPermissionTrack = -1;
			                   break;
			        	   }
			           }
					},
					new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
			        		pendingPermissionType = -1;
			        		pendingPermissionTrack = -1;
						}
					});
	}
	
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
	    	// One Toast is created lazily and reused, so each new message replaces the text of the
	    	// same toast instead of creating another.
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
        	if (toast != null) {
	        	toast.setText(message);
	        	toast.show();
        	}
        }
    }
	
	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so later comparisons and saved
		// state still see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by whichButton.
		new AlertDialog.Builder(this)
		   .b(message)
		   .a(listener)
		   .b(listener)
		   .a(cancelListener)
		   .a()
		   .show();
	}
	
	private boolean isNewStatus(String status) {
		// True for a non-null status that differs from lastBadHtml: with lastBadHtml null, any URI
		// counts as new.
		return (status != null) && !status.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem item, final DownloadResult info) {
		// The fetch state is cleared on the calling thread; the dialog swap runs later on the main
		// thread, where the progress dialog is removed, the fields are filled and dialog 2 opens
		// scrolled to the top.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStatus(item.uri);
				}
			});
		}
	}
	
	/** Clears the finished fetch before the track info fields are refilled. */
	void removeTrackInfo() {
		infoTask = null;
		pendingTrackItem = null;
	}
	
	/** The refilled track info opens scrolled to its top. */
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}
	
	/** The track info dialog shows at once on this screen: there is no fade to start. */
	void startTrackInfoFadeout() {
	}
	
	private void fillTrackInfo(AudioItem item, DownloadResult info) {
		String stats;
		
		// DownloadResult.empty() marks a missing result and is compared by reference, so listener
		// statistics appear only for a real result.
		if ((info != null) && (info != DownloadResult.empty())) {
			// With a song title the dialog title is the item title, a blank line and the song:
			// "Station" and "Song A" give "Station", an empty line, then "Song A".
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			
			// A non-zero status is shown as online and zero as offline.
			int resId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
			// The listener figures fill five lines: status, current and unique listeners, peak,
			// maximum and bitrate.
			stats = getString(resId)
					+ newLine
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ newLine
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newLine
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			stats = "";
		}

		trackInfoShoutcast = stats;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void relinkPlaylist(Playlist newPlaylist) {
		// Runs only with a bound service and a new list. Playlist.reset() is called first. If the
		// service's list matches the activity's old playlist no index is carried; if it is an
		// unrelated playlist the method returns without handing over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.matches((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new list
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the live player state; it is handed to the service even when
				// the service had no playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void showRefreshProgress() {
		boolean pending;
		
		// With the refresh item available the progress is applied now and the pending flag
		// cleared; otherwise the flag waits for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.b(refreshMenuItem);
			pending = false;
		}
		else {
			// The menu isn't ready yet, so show it when it is
			pending = true;
		}
		progressWhenReady = pending;
	}
	
	private void hideRefreshProgress() {
		// The pending flag is cleared even when there is no menu item, so a late menu does not
		// show the progress.
		if (refreshMenuItem != null) {
			MenuItemCompat.a(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			// With a title, known album, artist and year follow in brackets: title "Song", artist
			// "Band" and year "1999" give "Song (Band, 1999)". Remote items get their URI
			// appended; without a title the URI alone is used, and a null item gives an empty
			// text.
			boolean hasTitle = (item.title != null) && (item.title.length() > 0);
			if (hasTitle) {
				boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
				boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
				boolean hasYear = (item.year != null) && (item.year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title = item.title + " (";
					if (hasAlbum) {
						title += item.album;
						if (hasArtist) {
							title += ", " + item.artist;
							if (hasYear) {
								title += ", " + item.year;
							}
						}
						else if (hasYear) {
							title += ", " + item.year;
						}
					}
					else if (hasArtist) {
						title += item.artist;
						if (hasYear) {
							title += ", " + item.year;
						}
					}
					else if (hasYear) {
						title += item.year;
					}
					title += ')';
				}
				else {
					title = item.title;
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
			else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					title = url;
				}
			}
		}
		
		return getString(R.string.listening_to, title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		boolean visible;
		
		// Pause shows only when playing and the service owns this playlist; in every other case
		// play shows, so the two are never visible together.
		visible = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	 
	private ServiceConnection serviceConnection = new ServiceConnection() {
         
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			// onStart and playTrack bind the service and receive this callback.
			audioService = (AudioService)((ServiceBinder)localBinder).serviceRef.get();
			serviceBound = true;
			updateControls();
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty service takes this playlist; a service already holding the same
				// playlist is adopted, so the activity, the adapter and the service share one
				// instance and its current index.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// The service has no playlist yet, so it gets this one
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// Autoplay deferred because the service was not bound yet runs here, an explicit
				// track first, and both requests are then cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
   
	private ServiceConnection cacheConnection = new ServiceConnection() {
         
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)localBinder).serviceRef.get();
			cacheBound = true;
			
			// The shared cache file is merged in before this activity's own file becomes current,
			// and then the rows are reconciled.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio542338_cache.dat");
			refreshCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			
			// pendingLoader is cleared when the cache service connection drops.
			pendingLoader = null;
		}
	};

	// Toggles the current time display while playback is paused
    private Blinker blinker =
		    new Blinker
        		(
        			new Runnable(){
        				@Override
	        			public void run() {
	        				// The toggle needs the time view already looked up; before that the
	        				// blinker does nothing visible.
	        				if (currentTimeView != null) {
	        					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	        					blinkVisible = !blinkVisible;
	        				}
	        			}
        			}
        		);
    
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			int currentPosition;
			
			if (audioService != null) {
				if (seekBar != null) {
					currentPosition = audioService.getPosition();
					// A position of -1 shows 0:00 and passes -1 to the bar, which clamps it to 0.
					// The runnable stops rescheduling once the service is no longer playing.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()){
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}						
	};
	
	private void stopTimeBlink() {
		// Stopping also forces the time visible, so a blink cut short does not leave it hidden;
		// without a looked-up view nothing happens.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
