/*
 * Shows one audio playlist, lists its tracks in a RecyclerView and drives playback by binding to
 * AudioService and sending it action intents. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers. onStop releases all of them, and the receivers keep
 * the seek bar, title, blinking time and play/pause buttons in step with the service. The playlist
 * is built directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio542344_PlaylistManager, which replies through broadcasts. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local playlist and the service's playlist.
 * Context-menu actions set a track as a system sound after permission prompts, share it, fetch its
 * track info through two numbered dialogs, or manage cached downloads.
 */
package com.selratia.sada_najran;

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

public class Audio542344 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean flagEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether this activity carries the
	 * "material" theme.
	 */
	private static ThemeChecker parentChecker = new ThemeChecker();

	/**
	 * Set only when a toolbar swatch arrives with a colour other than -1, and painted onto the
	 * music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored. Several places compare it with the no_track string before overwriting.
	 */
	private String statusText;

	/**
	 * Null until audioConnection connects and again after onDestroy; most calls into playback
	 * check it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from cacheConnection's connect until onStop unbinds or the service disconnects; it
	 * gates the unbind and the rebind in onStart.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one CacheSyncTask runs at a time: refreshCacheStates cancels the previous one, and
	 * onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated when dialog 2 is created and refilled in onPrepareDialog each time that dialog is
	 * shown.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved only while the dialog is showing and reapplied
	 * after layout. New track info resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3. It is saved as a parcelable so
	 * that a recreated activity restarts the fetch when dialog 3 is prepared again.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoLoader trackInfoTask;
	/**
	 * A live stream whose uri equals this value is not asked for metadata (see isNewHtml). It is
	 * volatile so that reads and writes made on different threads see the same value.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track list comes from Audio542344_PlaylistManager rather than straight from
	 * the resource arrays; it controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are available. Every
	 * auto-play clears it.
	 */
	private boolean autoPlayFirstPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu is built, and also null when the refresh item was removed from
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-animation request made before the menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is showing. Both dismiss paths clear it, and it is saved so a
	 * recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;

	/**
	 * This screen's own playlist. onServiceConnected may replace it with the service's instance
	 * when both are the same playlist, and it stays null until built or loaded.
	 */
	private Playlist playlist;
	private ActiveTask cacheHelper;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Holds -1 until onCreate fills it from AppLabels.getLabelId. It is then passed to
	 * AppLabels.getLabel to build share text when nothing else is available.
	 */
	int fallbackColor = -1;
	/**
	 * Menu type waiting on a permission prompt (1 ringtone, 2 notification, 3 alarm), or -1 when
	 * none is pending. The same number is used as the storage permission request code.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist row that the pending sound request applies to, or -1; it is always set and cleared
	 * together with pendingRingtoneType.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Tint used for controls in their active state. It keeps this starting value until
	 * applyThemeColors runs.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * serviceBindPending is set when bindService is called and cleared in onStop. It stops onStart
	 * from binding a second time before the connection callback arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Visibility phase for the next blinker tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread; the dialog
	 * changes made by track-info fetches go through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none. It is consumed once both the service and the playlist are ready.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// On connect, takes the service from the binder, refreshes the player views and reconciles
		// playlists. A non-empty service playlist that isSamePlaylist as ours is adopted so both
		// sides share one instance; otherwise ours is handed to the service. Any pending auto-play
		// runs afterwards.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			isDebugEnabled();
			// Restarts blinking when the service is already paused on this playlist, so the paused
			// look survives reconnecting.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused)
					startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance keeps the current index and state shared
					// instead of working on two copies.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(isCacheEnabled());
						isCacheEnabled();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						final PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
						if (audioAdapter != null)
							audioAdapter.setPlaylist(servicePlaylist);
					}
				} else {
					// The service has no playlist or an empty one, so it is given ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(isCacheEnabled());
				}
				isCacheEnabled();
				// An explicit autoPlayTrack wins over autoPlayFirstPending. Both are cleared so
				// the track starts only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstPending = false;
				} else if (autoPlayFirstPending) {
					playTrack(0);
					autoPlayFirstPending = false;
				}
			}
			// The indicators follow the modes stored in preferences, not the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Loads and merges "audio_cache.dat", switches the service to this screen's own cache
		// file, then re-checks every row's cache state in the background.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrentFile("Audio542344_cache.dat");
			refreshCacheStates();
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
			isCacheEnabled();
		}
	};

	// Makes the current time text blink while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Applies the current phase and then flips it, so successive ticks alternate
				// between visible and invisible.
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so the chain ends on pause or stop. A position of -1 shows "0:00". The chain also
	 * ends when seekBar is null, as onStop leaves it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						String timeText = TimeFormatter.format(progress);
						setCurrentTimeText(timeText);
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					// Not reposting when paused or stopped is what ends the chain; refreshPlayerUi
					// and the Playing broadcast start it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				isDebugEnabled();
			}
		}
	};

	private static boolean isDebugEnabled() {
		return false;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static boolean isProgressEnabled() {
		return true;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio542344_activity_title); }
	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only when this activity has the "material" theme.
		return parentChecker.hasTheme(this, "material");
	}
	@Override
	protected void onToolbarSwatchReady(int color, int fallbackColor) {
		// -1 means no swatch colour, so the controls bar keeps its background. The tints are
		// reapplied in either case, using the fallback colour passed in rather than the field of
		// the same name.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(fallbackColor);
	}
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * With -1 the active tint comes from the primary colour of the toolbar_theme attribute; any
	 * other value is used as is. The inactive tint is that theme's secondary colour, or equals the
	 * active tint when no theme resolves.
	 */
	private void applyThemeColors(int fallbackColor) {
		if (fallbackColor == -1) {
			int theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme_id != 0) {
				Context themeContext = ThemeUtils.createThemedContext(this, theme_id);
				activeTint = ThemeUtils.getPrimaryColor(themeContext);
			}
		} else {
			activeTint = fallbackColor;
		}

		// Starts equal to the active tint so that it still holds a usable colour when
		// toolbar_theme does not resolve.
		inactiveTint = activeTint;
		int theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme_id != 0)
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme_id), activeTint);

		// Transport buttons, title and time texts take the active tint. The shuffle and repeat
		// indicators start inactive until their update methods recolour them by mode.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeTint);
		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeTint);

		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeTint);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls stub is inflated and the listeners attached before any state
		// restore calls setTrackTitle, which looks up views in the inflated layout.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio542344_activity_title);

		// NO_ID lets the inflated root keep the id from its own layout. If inflation returns
		// nothing, the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// This activity is the click listener for every control, and onClick dispatches on the
		// view id.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The adapter is attached later by refreshPlaylistView, once a playlist exists.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackColor == -1)
			fallbackColor = AppLabels.getLabelId(this);

		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the dialog was showing or a fetch was in progress
		// at save time. It only affects the playlist load age chosen below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key must match the one written in onSaveInstanceState, spelling included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is honoured only on a fresh start, so recreating the activity does
		// not restart a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstPending = false;

		// While the manager is still loading, the playlist arrives later through PLAYLIST_LOADED
		// and nothing is built here.
		if (!Audio542344_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio542344_track_types, R.array.Audio542344_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 86 400 000 ms (24 × 60 × 60 × 1000, one day) normally, and 0 when
				// track info is being restored.
				loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays, with a fixed id, the stored modes and this class as owner.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio542344/playlist_983675_841869_542344";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio542344_track_files,
						R.array.Audio542344_track_titles,
						R.array.Audio542344_track_descriptions,
						R.array.Audio542344_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the expandable flags must still be computed so the refresh item
			// appears. An expansion already running shows the animation, which waits for the menu
			// if needed.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542344_track_types, R.array.Audio542344_track_files);
			if (Audio542344_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		// -1 makes the tints come from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio542344_PlaylistManager.isBusySaving(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes the next refresh look them up again. A null seekBar also
		// ends the progressUpdater chain.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindPending blocks a second bind between bindService and the connection callback.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.selratia.sada_najran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			// Playback broadcasts handled by AudioServiceReceiver; its onReceive compares the
			// action strings against these exact values.
			IntentFilter filter = new IntentFilter("com.selratia.sada_najran.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.sada_najran.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.sada_najran.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.sada_najran.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.sada_najran.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			// Manager replies for this screen's playlist; PlaylistManagerReceiver reacts to each
			// action listed here.
			IntentFilter filter = new IntentFilter("com.selratia.sada_najran.Audio542344.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.sada_najran.Audio542344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.sada_najran.Audio542344.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.sada_najran.Audio542344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.sada_najran.Audio542344.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlayerUi();
	}

	/**
	 * True only with a bound service, a local playlist, and a service playlist that isSamePlaylist
	 * as ours. Most UI updates and the receiver are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio542344_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistIfStale(1L * 24L * 60L * 60000L);  // one day
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.a(R.string.track_info_dialog_title)
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.a();

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							// Removing the dialog instead of dismissing it makes the next
							// showDialog(3) build it again, so onPrepareDialog starts a new fetch.
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// An empty or missing title is replaced by the track_has_no_title string, never
				// left blank.
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, rule line and text only when the value is non-empty, and hides all
				// three otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its content;
							// an immediate scrollTo would be clamped by the unmeasured height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			if (gettingTrackInfoItem != null) {
				final AudioItem item = gettingTrackInfoItem;
				// Live streams get a metadata fetch unless their uri equals lastBadHtml, in which
				// case the dialog opens at once with an empty result.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						gettingTrackInfoItem = item;
						MetadataFetchTask.ResultCallback downloadListener = new Audio542344_MetadataLoadCallback(this, item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(downloadListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					} else {
						this.showTrackInfoDialog(item, DownloadResult.empty());
					}
				} else {
					// Other items read their info from the file itself: assets through a file
					// descriptor, everything else by uri.
					gettingTrackInfoItem = item;
					TrackInfoCallback downloadListener = new Audio542344_TrackInfoReadyCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(downloadListener, new Audio542344_UnableToGetTrackInfoRunnable(this));
						trackInfoTask = assetTask;
						try {
							// The asset path is prefixed by the playlist folder when there is one;
							// folder "audio" and uri "a.mp3" give "audio/a.mp3".
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and a
							// runnable is posted to show empty info, leaving onPrepareDialog
							// before any task starts.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Audio542344_EmptyTrackInfoRunnable(this, item));
							return;
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(downloadListener, new Audio542344_UnableToGetTrackInfoRunnable(this));
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With nothing to fetch, as after a cancelled fetch, the progress dialog is
				// removed by a posted call once the current show has finished.
				handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a fetch that is still running so it does not call back into a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar rather than the
			// overflow.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(2);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(2);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A refresh animation requested
		// before the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem menuItem;

				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				else
					menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Starts at off so a mode without its own entry still checks a valid item.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = repeatSubMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The mode is applied to the local playlist and then to the service's playlist. The
		// service's list is shuffled again only when it is not isIdentical to ours, and always
		// when there is no local playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = playlist != null ? !servicePlaylist.isIdentical(playlist) : true;
				if (needsShuffle)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		// Stored by enum name under "PLAYLIST_MODE", which getShuffleMode reads back with valueOf.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null, so only the toolbar toggle shows a toast.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int textColor;
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any
			// other mode reset the drawable and use the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					textColor = inactiveTint;
					break;
				case SHUFFLE:
					textColor = activeTint;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Unlike shuffle, repeat reaches the service through its own setter, not by editing the
		// service's playlist.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int textColor;

		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
			// drawable and differ by tint.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					textColor = inactiveTint;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					textColor = activeTint;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					textColor = activeTint;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands our playlist to the service and starts its play action at the playlist's
			// current index, or at 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (id == R.id.prev) {
				// When the service is playing another playlist or none, prev and next only move
				// our current index and redraw the rows, and nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// The toolbar toggle flips between SEQUENTIAL and SHUFFLE, based on the stored
				// mode.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When it ends false, the item goes on to super. Shuffle items do so after being applied,
		// and repeat items only when there is no playlist.
		boolean actionTaken = true;

		int id = item.getItemId();
		switch (id) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				actionTaken = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				actionTaken = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					actionTaken = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					actionTaken = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					actionTaken = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				// Share text comes from the service's now-playing text (ignoring the no_track
				// placeholder) plus the uri of a remote item. Failing that it comes from our
				// current item, and last from the app label.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = buildNowPlayingText(playlist.getCurrentItem());
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackColor));

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity(shareIntent);

				break;
			default:
				actionTaken = false;
				break;
		}

		if (!actionTaken) {
			if (super.onOptionsItemSelected(item))
				return true;

			return false;
		}

		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set when the menu was built; -1 marks an entry that does
		// not belong to a row.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		Intent intent;
		switch (item.getGroupId()) {
			// Stores the item and shows progress dialog 3, whose onPrepareDialog starts the actual
			// fetch.
			case 6:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						item1.type.isLiveStream();
						gettingTrackInfoItem = item1;
						showDialog(3);
					}
				}
				break;
			// Sound types need the write-settings grant first and storage permission second; each
			// step stores the pending request so the callback can resume it.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						setWithStoragePermission(1, trackIndex);
					else
						promptWriteSettingsPermission(1, trackIndex);
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						setWithStoragePermission(2, trackIndex);
					else
						promptWriteSettingsPermission(2, trackIndex);
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						setWithStoragePermission(3, trackIndex);
					else
						promptWriteSettingsPermission(3, trackIndex);
				}
				break;
			case 4:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							String text = buildNowPlayingText(item1);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackColor));
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Downloads the track and plays it when the download is done. The service receives a
			// PLAY PendingIntent carrying the index, playlist id, manager prefix and title, plus a
			// second PendingIntent that reloads the playlist file.
			case 11:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
						// Each PendingIntent takes its own code from RequestCodes.next();
						// PendingIntents with the same code and an equal intent would be shared
						// rather than created anew.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item1.title;
						Intent playIntent = new Intent("com.selratia.sada_najran.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX", Audio542344_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.selratia.sada_najran.extra.TITLE", title);

						Intent loadIntent = Audio542344_PlaylistManager.createLoadIntent(this, "Audio542344_playlist.json");
						playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound, the download is requested directly;
						// otherwise the same request goes out as a DOWNLOAD intent to
						// AudioCacheService.
						if (cacheService != null) {
							cacheService.download(item1.uri, false, true, pendingIntent);
						} else {
							intent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.sada_najran.extra.FROM_URI", item1.uri);
							intent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", true);
							intent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Queues a download without auto-play, and only for cacheable items that are not live
			// streams.
			case 12:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueue(item1.uri);
						} else {
							intent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.sada_najran.extra.FROM_URI", item1.uri);
							intent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null)
						cacheService.cancelDownload(item1.uri);
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the service's current track in this
			// playlist, and they also turn off auto-resume.
			case 16:
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Restarts a track from 0: the service seeks only when the row is its current track,
			// the cached progress is zeroed when the cache is bound, and rows are redrawn only if
			// something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					} else
						changed = false;
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						if (cacheService != null) {
							cacheService.deleteDownloaded(item1.uri);
						} else {
							intent = new Intent("com.selratia.sada_najran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.sada_najran.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private static String getEventKey() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void savePlaylistState() {
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
		// stored as 0. refreshPlaylistView scrolls back to the stored "listIndex".
		if (layoutManager != null) {
			int adapterIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (adapterIndex == -1)
				adapterIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", adapterIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setAsSound(int arrayIndex, int ringtoneType) {
		// Needs mounted external storage and refuses live streams. A ringtone (type 1) is also
		// refused without a phone. Anything else is handed with its folder and type to
		// SetRingtoneService.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(arrayIndex) ? playlist.getItem(arrayIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// ringtoneType is 1, 2 or 4, matching RingtoneManager's ringtone,
						// notification and alarm types; getSoundTypeLabel throws for any other
						// value.
						String soundType = getSoundTypeLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{soundType}), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.selratia.sada_najran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu type (1 to 3) set in setWithStoragePermission, and menu
		// type 3 maps to sound type 4.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is dropped whatever the outcome, including for codes this screen did
		// not issue.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 50 comes back from the write-settings screen. The grant is re-checked directly
			// because that screen's result code says nothing about it, and on success the flow
			// continues to the storage step.
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						setWithStoragePermission(pendingRingtoneType, pendingTrackIndex);
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void setWithStoragePermission(int ringtoneType, int trackIndex) {
		// Records the request first, because the rationale dialog and the system prompt both
		// answer later through callbacks that read these fields.
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which)  {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio542344.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRingtoneType);
										break;
									}
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						ringtoneType);
		} else {
			// Storage is already granted, so the sound is set now; menu type 3 becomes sound type
			// 4 and the pending request is cleared.
			switch (ringtoneType) {
				case 1:
					setAsSound(trackIndex, 1);
					break;

				case 2:
					setAsSound(trackIndex, 2);
					break;

				case 3:
					setAsSound(trackIndex, 4);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// The click listeners passed in treat BUTTON_POSITIVE as consent and any other button as
		// refusal, and the cancel listener clears the pending request.
		new AlertDialog.Builder(this)
				.b(message)
				.a(onClickListener)
				.b(onClickListener)
				.a(onCancelListener)
				.a()
				.show();
	}

	private boolean canWriteSettings() {
		// Below API 23 the grant is given at install, so true; from 23 on,
		// Settings.System.canWrite decides.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	private boolean hasPhoneService() {
		// Treats a missing TelephonyManager as having a phone; only PHONE_TYPE_NONE counts as no
		// phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void promptWriteSettingsPermission(int ringtoneType, int trackIndex) {
		// Opens the system write-settings screen for this package, and its return arrives in
		// onActivityResult with code 50.
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which)  {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.selratia.sada_najran"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},

				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private String getSoundTypeLabel(int ringtoneType) {
		// Only 1, 2 and 4 have labels; any other value throws IllegalArgumentException.
		int resourceId;
		switch (ringtoneType) {
			case 1:
				resourceId = R.string.ringtone;
				break;

			case 2:
				resourceId = R.string.notification_sound;
				break;

			case 4:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	private void loadPlaylistIfStale(long staleTimeMillisecs) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
		// the receiver expand the playlist from resources.
		Intent intent = new Intent("com.selratia.sada_najran.Audio542344.PlaylistManager.action.LOAD", null, this, Audio542344_PlaylistManager.class);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542344_playlist.json");
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTimeMillisecs);
		startService(intent);
	}

	private void savePlaylist() {
		// The playlist goes to the manager through its setCurrentPlaylist slot before the SAVE
		// intent; only the file name travels in the intent.
		Intent intent = new Intent("com.selratia.sada_najran.Audio542344.PlaylistManager.action.SAVE", null, this, Audio542344_PlaylistManager.class);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542344_playlist.json");
		Audio542344_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Seeds the manager with a trackless playlist carrying the fixed id and the stored modes,
		// and passes the four resource array ids. It asks for a save afterwards, and the result
		// comes back as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.selratia.sada_najran.Audio542344.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542344_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio542344/playlist_983675_841869_542344";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio542344_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542344_track_files);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542344_track_titles);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542344_track_descriptions);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542344_track_types);
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542344_playlist.json");
		intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void syncWithServicePlaylist(Playlist listToSet) {
		// When the service's list does not match ours, the new list is handed over only if it
		// isSamePlaylist as the service's list. Its current track is then taken from the service's
		// index or, if that index disagrees with the service's current item, by searching by item
		// and then by uri.
		if (audioService != null && listToSet != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.matches(playlist)) {
					// Leaves the service alone when it plays an unrelated playlist.
					if (!servicePlaylist.isSamePlaylist(listToSet))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = listToSet.indexOf(item);
							if (trackIndex == -1)
								trackIndex = listToSet.indexOfUri(item.uri);
						} else
							trackIndex = -1;
					}
					// An index of -1 or one outside the new list leaves the list's own current
					// index unchanged.
					if (listToSet.isValidIndex(trackIndex))
						listToSet.setCurrentIndex(trackIndex);
				}
				listToSet.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, so it is given this one.
			audioService.setPlaylist(listToSet);
			audioService.startIndex = 0;
		}
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking() {
		// Forces the text visible, since stopping mid-cycle could leave it hidden. Nothing happens
		// before the time view has been found.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Clears the finished fetch before the track info fields are refilled. */
	void removeTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/** The refilled track info opens scrolled to its top. */
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** The track info dialog shows at once on this screen: there is no fade to start. */
	void startTrackInfoFadeout() {
	}

	/** Reconciles the rows' cache records in the background (CacheSyncTask). */
	private void refreshCacheStates() {
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String timeStr) {
		// These setters look their views up lazily and keep them, so they work before and after
		// onStop clears the cached references.
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeStr);
	}

	private void setTotalTimeText(String timeStr) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeStr);
	}

	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(titleText);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when the service plays this playlist, and exactly one of the
		// two buttons is visible at a time.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void stopRefreshAnimation() {
		// Also drops any deferred request so that a menu built later does not start the animation.
		if (refreshMenuItem != null)
			MenuItemCompat.a(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, the request is recorded for onCreateOptionsMenu to replay.
		if (refreshMenuItem != null) {
			MenuItemCompat.b(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private void refreshPlaylistView() {
		// Creates the adapter once, with this activity as click and context-menu listener, and
		// afterwards only swaps the playlist. It then syncs cache states, restores the saved
		// scroll row and handles pending auto-play.
		if (recyclerView == null)
			return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542344);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioAdapter != null)
				audioAdapter.setPlaylist(playlist);
		}
		if (cacheService != null)
			refreshCacheStates();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so reopening the screen does not interrupt this playlist. The request
				// is consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirstPending = false;
			} else if (autoPlayFirstPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
				autoPlayFirstPending = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences shared by instances of this activity for the modes, unlike the
		// per-activity getPreferences file used for the list position.
		return getSharedPreferences("com.selratia.sada_najran.AudioActivity", 0);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Enum valueOf never returns null and throws on an unknown stored name, so the playlist
		// and service fallbacks run only when no preferences object is available.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up on every call because onStop clears it.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			// While the service plays this playlist the bar is live. The title is replaced only
			// when nothing or the placeholder is shown, and the once-a-second updater starts if
			// playing.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int progress = audioService.getPosition();
					String timeStr = progress != -1 ? TimeFormatter.format(progress) : "0:00";
					if (progress != -1) {
						seekBar.setProgress(progress);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeStr);
					int maxProgress = audioService.getDuration();
					timeStr = maxProgress != -1 ? TimeFormatter.format(maxProgress) : "0:00";
					setTotalTimeText(timeStr);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
					seekBar.setProgress(0);
				// User drags update the time text at once but seek the service only if it is still
				// playing this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar) { }
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Any other state resets the views to "0:00" and the no_track title, stops
				// blinking, and redraws the rows so none shows as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void playTrack(int trackIndex) {
		// The local current index moves even when nothing can be played, so the list still
		// highlights the chosen row.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem track = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		final PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
		if (audioAdapter != null)
			track = (AudioItem) audioAdapter.getItem(trackIndex);
		// Playback starts only when the adapter has an item at that index and a service reference
		// exists.
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the refresh look it up again.
			titleView = null;
			// If the binding was lost, the same play intent is used to bind again, and
			// onServiceConnected then redraws the views.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about any other playlist are ignored, so this screen never shows another
			// list's progress.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.selratia.sada_najran.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.selratia.sada_najran.extra.STATE");
				intent.getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name, and valueOf throws on an unknown or null
				// name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// A stopped player clears the title unless it already shows the no_track
					// placeholder.
					case Stopped:
						resetProgressViews();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing runs a full refresh, which also restarts the progress updater.
					case Playing:
						isProgressEnabled();
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.selratia.sada_najran.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek positions pushed by the service move the bar without waiting for the next
				// poll.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.selratia.sada_najran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String timeText = TimeFormatter.format(progress);
					setCurrentTimeText(timeText);
				} else
					isDebugEnabled();
			} else if ("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder. Once stopped, any other text is blanked
				// when a title other than the placeholder is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.selratia.sada_najran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selratia.sada_najran.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves it unchanged.
				String message = intent.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selratia.sada_najran.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.sada_najran.Audio542344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Records whether the service held no playlist or ours before the swap, so the new
				// list is handed to it only in those cases.
				boolean playlistWasServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
				// The new list comes from the manager's shared slot and takes the modes from
				// preferences, not the ones stored in the file.
				Playlist newPlaylist = Audio542344_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back at once with the modes just applied.
					savePlaylist();
					if (playlistWasServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isProgressEnabled();
					refreshPlayerUi();
					isDebugEnabled();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused)
							startBlinking();
					}
					isCacheEnabled();
				}
			} else if ("com.selratia.sada_najran.Audio542344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.selratia.sada_najran.Audio542344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load but without a save, since the expansion itself was
				// requested with SAVE_AFTER_EXPANDING; the refresh animation stops here.
				boolean playlistWasServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio542344_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistWasServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheEnabled();
				}
				stopRefreshAnimation();
			} else if ("com.selratia.sada_najran.Audio542344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selratia.sada_najran.Audio542344.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the screen, by stopping the refresh animation;
				// valueOf throws on an unknown status name.
				String playlistStatus = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus playlistStatusEnumValue = PlaylistStatus.valueOf(playlistStatus);
					switch (playlistStatusEnumValue) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" with only the parts present, then appends the uri
		// for remote items. Title "Song", artist "A" and album "B" give "Song (A, B)". Without a
		// title the uri is used, and the result is always wrapped in the listening_to string.
		String trackText = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean artistPresent = itemArtist != null && itemArtist.length() > 0;
				boolean albumPresent = itemAlbum != null && itemAlbum.length() > 0;
				boolean yearPresent = itemYear != null && itemYear.length() > 0;
				if (artistPresent || albumPresent || yearPresent) {
					itemTitle += " (";
					if (artistPresent) {
						itemTitle += itemArtist;
						if (albumPresent) {
							itemTitle += ", ";
							itemTitle += itemAlbum;
						}
						if (yearPresent) {
							itemTitle += ", ";
							itemTitle += itemYear;
						}
					} else if (albumPresent) {
						itemTitle += itemAlbum;
						if (yearPresent) {
							itemTitle += ", ";
							itemTitle += itemYear;
						}
					} else if (yearPresent) {
						itemTitle += itemYear;
					}
					itemTitle += ")";
				}
				trackText = itemTitle;
				if (item.isRemote()) {
					if (trackText.length() > 0)
						trackText += " ";
					trackText += item.uri;
				}
			} else {
				String itemName = item.uri;
				if (itemName != null && itemName.length() > 0)
					trackText = item.uri;
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	private void resetProgressViews() {
		// Looks the seek bar up again if onStop cleared it.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private boolean isCachedFile(String url) {
		// True only with the cache service bound, a non-empty url and an existing file at the
		// cache path; CacheSyncTask calls it from its background thread.
		boolean exists = false;
		boolean isEmpty = true;
		if (cacheService != null && url != null) {
			isEmpty = url.length() == 0;
			if (!isEmpty) {
				File file = new File(cacheService.getPath(url));
				if (file.exists())
					exists = true;
			}
		}
		return exists;
	}

	void showTrackInfoDialog(AudioItem item, DownloadResult result) {
		// Clears the fetch state immediately and posts the dialog swap to the main thread. It is
		// also called directly for live streams whose metadata fetch is skipped.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			final AudioItem dialogItem = item;
			final DownloadResult dialogResult = result;
			handler.post(new Runnable() {
				public void run() {
					// Closes progress dialog 3 before showing dialog 2, so the two are never on
					// screen together.
					Audio542344.this.removeDialog(3);

					populateTrackInfo(dialogItem, dialogResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(dialogItem.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String url) {
		// False for a null url or one equal to lastBadHtml.
		boolean rval = url != null && !url.equals(lastBadHtml);
		return rval;
	}

	private void populateTrackInfo(AudioItem item, DownloadResult result) {
		// The result is compared by identity with DownloadResult.empty(). A real result adds the
		// stream's song title below the item title, separated by two line breaks, and fills the
		// stream section with status, listeners and bitrate.
		if (result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			trackInfoShoutcast = "";
			String separator = lineSeparator;
			// A status other than 0 counts as online.
			trackInfoShoutcast += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			trackInfoShoutcast += separator;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			trackInfoShoutcast += separator;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
			trackInfoShoutcast += separator;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
			trackInfoShoutcast += separator;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so dialog 2 hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Reconciles each row's cache record with the files on disk, the network state and the
	 * player's current item, and reports whether it changed anything. onPostExecute redraws the
	 * rows on a change, and activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio542344 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist activityPlaylist = activity.playlist;
			boolean madeChanges = false;
			// Needs both a playlist and a bound cache service; otherwise it returns false and
			// nothing is redrawn.
			if (activityPlaylist != null && activity.cacheService != null) {
				boolean okToUseCache = NetworkState.canUseCache();
				boolean okToDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared in
					// place of a current item, and isCurrentPlaylist also keeps the current-item
					// branches off.
					AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int playlistSize = activity.playlist.size();
					// isCancelled is checked on each row so a cancelled sync stops early.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isContained(url)) {
								CacheItem subscriptionItem = activity.cacheService.getItem(url);
								// Pinned entries are marked incomplete when the cache cannot be
								// used or the file is missing. Unpinned DOWNLOADED entries drop to
								// NONE in that case, or are marked complete, and either counts as
								// a change.
								if (subscriptionItem.pinned) {
									if (!okToUseCache || !activity.isCachedFile(url)) {
										activity.cacheService.setComplete(url, false);
										madeChanges = true;
									}
								} else if (subscriptionItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!okToUseCache || !activity.isCachedFile(url)) {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									} else
										activity.cacheService.setComplete(url, true);
									madeChanges = true;
								}
								CacheItem.CacheState cacheState = subscriptionItem.state;
								// Queued entries are re-enqueued when downloads are allowed;
								// entries still marked PLAYING or STREAMING that are no longer the
								// service's current item become STOPPED.
								if (okToDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.cacheService.enqueue(audioItem.uri);
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										madeChanges = true;
									}
								}
							}
							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									madeChanges = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									madeChanges = true;
								}
							}
						}
					}
				} else {
					// Without the service only the file checks run, since no row can be current.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.isContained(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								if (item.pinned) {
									boolean okToUse = okToUseCache && activity.isCachedFile(url);
									if (!okToUse) {
										activity.cacheService.setComplete(url, false);
										madeChanges = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean okToUse = okToUseCache && activity.isCachedFile(url);
									if (!okToUse)
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									else
										activity.cacheService.setComplete(url, true);
									madeChanges = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(madeChanges);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean madeChanges = (Boolean) result;
			// A cancelled sync never touches the adapter, even when it finished its loop.
			if (!isCancelled() && madeChanges && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
