/*
 * Shows an audio playlist in a RecyclerView, with play, pause, seek, previous, next, shuffle and
 * repeat controls, and per-track actions for track info, setting a system sound, sharing and
 * caching. The playlist is built straight from resource arrays, or loaded or expanded by the
 * Audio542340_PlaylistManager service, whose broadcasts hand the result to
 * PlaylistManagerReceiver. From there it is synced to the bound AudioService and to the adapter.
 * Playback changes come back as local broadcasts to AudioServiceReceiver, which updates the seek
 * bar, title and buttons, while CacheSyncTask reconciles the AudioCacheService records with the
 * rows in the background. onStart binds both services and registers the receivers, onStop saves,
 * unbinds and unregisters, and most methods share the playlist and audioService fields.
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
 * Activity that lists and plays the tracks of an audio playlist.
 */
public class Audio542340 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the activity is
     * using the "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    // Resource id used for the application name in share texts
    int defaultColor = -1;

    // Permission request (from a context menu)
    private int pendingPermissionRequest = -1;
    //  ...and the playlist index it applies to
    private int pendingPermissionType = -1;

    // Default active/item icon filter color
    private int primaryColor = 0xDFFFFFFF;
    //  ...and the color of inactive indicators
    private int accentColor = 0xDFFFFFFF;

    // Context menu options
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Unlike the context-menu flags above, this one governs the share action in the options menu:
     * onCreateOptionsMenu shows it as an always-visible icon when true and removes the item when
     * false.
     */
    private boolean shareMenuEnabled = true;

    // Theme color (toolbar var)
    private int toolbarSwatchColor;

    // Last status line displayed; set by broadcast receiver
    private String statusText;

    // AudioService
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called. onStart checks both, so a bind already in flight is not issued
     * again, and onStop clears both after unbinding so the next start binds afresh.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    // AudioCacheService
    private boolean cacheServiceBound;
    /**
     * Non-null only while the cache service is bound. Many context actions call it directly when
     * it is set and otherwise fall back to starting AudioCacheService with an action intent, so
     * both paths must stay in step.
     */
    private AudioCacheService audioCacheService;
    private ActiveTask cacheWatcher;

    /**
     * A non-null receiver means it is registered with localBroadcastManager; onStart registers
     * only null receivers and onStop unregisters and nulls them, which keeps registration and
     * unregistration paired.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Private broadcast receiver
    private LocalBroadcastManager localBroadcastManager;

    // Pointer to the active CacheSyncTask
    private CacheSyncTask cacheSyncTask;

    // Track info values
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; it is captured in onSaveInstanceState while
     * the dialog shows, restored in onCreate and applied after layout in onPrepareDialog, and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the sections of dialog 2 in onPrepareDialog; a null or empty value hides
     * that section's heading, divider line and text. fillTrackInfo sets artist, album and year to
     * empty, so those sections stay hidden unless restored from saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item we're trying to get track info for
    AudioItem pendingTrackInfoItem;
    // Pending track-info task
    TrackInfoLoader trackInfoTask;
    /**
     * Restored from saved state and compared with an item's uri by isNewBadHtml; when a live
     * stream's uri equals it, onPrepareDialog skips the metadata fetch and shows the track info
     * with an empty result instead.
     */
    volatile String lastBadHtml;

    /**
     * If {@code true}, the playlist in this activity can be expanded by the
     * playlist manager for manual refresh.
     */
    private boolean playlistExpandable;
    // Whether the first track should start playing once the service is bound
    private boolean needsAutoPlay;
    // Whether a non-configuration instance is being retained
    private boolean retainedInstance;

    // Controls
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Refresh menu item
    private MenuItem refreshMenuItem;
    // Whether the progress animation needs to be restarted when the Refresh action item is ready.
    private boolean refreshInProgress;
    // Whether playlist can be refreshed from the UI
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be shown; showTrackInfo sets it before showDialog(2), both
     * the dialog's button and its cancel clear it, and onCreate uses it to force a reload of the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    // Current playlist
    private Playlist playlist;
    /**
     * Views are looked up lazily and cached; onStop sets seekBar and trackTitleView back to null
     * and playTrack nulls trackTitleView, so the next use looks them up again in the current
     * layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Current player type
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced before each show, so showToast reuses a single
     * instance instead of making one per message.
     */
    private Toast toast = null;

    // Blinks played or paused time while paused
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo and
     * onPrepareDialog use it to move dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Stays -1 unless onCreate can read the default display, in which case it holds that display's
     * rotation.
     */
    private int displayRotation = -1;
    // Track to start playing when the activity is opened
    private int autoPlayTrack = -1;

    /**
     * On connect, the service reference is taken from the ServiceBinder and the controls are
     * refreshed. If the service already holds the same playlist, the activity adopts the service's
     * Playlist object so both share one list; if the service holds none, it is given ours. Any
     * pending autoplay then runs once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateServiceControls();
            // A paused session of this same playlist resumes blinking the time text as soon as the
            // activity reconnects.
            if (audioService != null  &&  isPlayingCurrentPlaylist()  &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Synchronize our list with the service's
            if (playlist != null  &&  audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null  &&  servicePlaylist.size() != 0) {
                    // Replacing our field with the service's object means later index changes made
                    // by either side are seen by the other, and the adapter is switched to that
                    // same object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // It's the same list; make the service's our list
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist; set it to ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // The track from the "AutoPlayTrack" intent extra wins over needsAutoPlay; both
                // flags are cleared afterwards so the autoplay happens at most once per bind.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // Runs even when there is no playlist yet, so the shuffle and repeat icons show the
            // saved preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared cache record file is merged in before this activity's own file is set as
            // current, and only then are the rows reconciled, so the sync task works on the merged
            // records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio542340_cache.dat");
            refreshCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible and inverts blinkVisible, so
     * successive ticks blink the time while paused; startBlinking and stopBlinking switch it on
     * and off.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Runnable that updates progress every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // We assume there is no track if position == -1
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    // Builds the "Listening to..." text for an item
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null  &&  title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null  &&  artist.length() > 0);
                boolean hasAlbum = (album != null  &&  album.length() > 0);
                boolean hasYear = (year != null  &&  year.length() > 0);
                if (hasArtist  ||  hasAlbum  ||  hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // No track name; use URI if available
                String uri = item.uri;
                if (uri != null  &&  uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The request code and item index are stored first because the outcome may arrive later in
     * onRequestPermissionsResult or through the rationale dialog. Codes 1, 2 and 3 stand for
     * ringtone, notification sound and alarm sound; with permission already granted, the sound is
     * set at once and the pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, int type) {
        // Store this in case we have to ask the user first
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User has previously denied this permission; tell them why it's needed.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionRequest rather than the method
                                // argument, since this runs later when the user taps the dialog.
                                ActivityCompat.requestPermissions(Audio542340.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                // Discard pending request info
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Discard pending request info on cancel
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            // Request immediately; the stored values are processed in the callback
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // We have permission
        switch (requestCode) {
            case 1:
                setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(type, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a file no older
     * than maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542340.PlaylistManager.action.LOAD", null, this,
                Audio542340_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542340_playlist.json");
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Fills the track info values from an item and its fetched metadata
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        if (result != null  &&  result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + result.getSongTitle() :
                    item.title);
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so dialog 2 hides those sections for
        // freshly fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from fetch callbacks, so all dialog work is posted to the main-thread handler.
     * Inside the post, the progress dialog is removed first, and showingTrackInfo is set before
     * showDialog(2) because onPrepareDialog fills the views only when that flag is true.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Show the dialog on the UI thread
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Clears the finished fetch before the track info fields are refilled. */
    void saveDialogShowHide() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The refilled track info opens scrolled to its top. */
    void restoreDialogShowHide() {
        trackInfoScrollY = 0;
    }

    /** The playback controls stay as the player's state sets them while track info shows. */
    void hidePlayButton() {
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with accentColor, so an active mode stands out
     * in the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE: {
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, updates the icon, and stores
     * the mode name under "PLAYLIST_MODE" in the getPreferences4 file, which getShuffleMode reads
     * back. The toast is shown only for a non-empty message, so menu callers pass null to stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String optionalMessage) {
        // Change the shuffle mode of the current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Make the service's list match, shuffling it only if its contents differ from ours
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service's list is identical to ours, ours was already shuffled above, so it
            // is not shuffled a second time; with no playlist of our own, the service's list is
            // always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE  &&
                    (playlist != null ? !servicePlaylist.isIdentical(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Save the preference
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editorPrefs = prefs.edit();
            if (editorPrefs != null) {
                editorPrefs.putString("PLAYLIST_MODE", mode.name());
                editorPrefs.commit();
            }
        }
        // Optional notification
        if (optionalMessage != null  &&  optionalMessage.length() > 0) {
            showToast(optionalMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor; any other value falls back to
     * the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * The service is told first so playback follows at once; then our playlist, the icon and the
     * "REPEAT_MODE" preference are updated, the same key getRepeatMode reads. As with shuffle,
     * only a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String optionalMessage) {
        // Change the repeat mode of the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Update the current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save the preference
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editorPrefs = prefs.edit();
            if (editorPrefs != null) {
                editorPrefs.putString("REPEAT_MODE", mode.name());
                editorPrefs.commit();
            }
        }
        // Optional notification
        if (optionalMessage != null  &&  optionalMessage.length() > 0) {
            showToast(optionalMessage);
        }
    }

    /**
     * Callers pass one click listener that switches on the which value, treating BUTTON_POSITIVE
     * as consent and any other value as refusal, plus a cancel listener that discards the pending
     * request.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .b(message)
            .a(clickListener)
            .b(clickListener)
            .a(cancelListener)
            .a().show();
    }

    /**
     * Pause shows only when the service is playing and its playlist is ours; in every other case
     * play shows, so exactly one of the two buttons is visible. The buttons are looked up here if
     * not cached yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playable = (isPlaying  &&  isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the cached file at the given path exists
    private boolean cachedFileExists(String path) {
        return audioCacheService != null  &&  path != null  &&  path.length() > 0  &&
                new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * A null uri counts as not new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null  &&  !uri.equals(lastBadHtml));
    }

    /**
     * Stores the request like requestStoragePermission, then explains the need in a confirm
     * dialog. Consent opens the system write-settings screen for this package with request code
     * 50, and onActivityResult continues from the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is fixed in the uri, so it has to match the application
                        // id for the settings screen to open on this app.
                        intent.setData(Uri.parse("package:com.selratia.sada_najran"));
                        startActivityForResult(intent, 50);
                    }
                    // The request continues in onActivityResult
                    break;
                    default: {
                        // Discard pending request info
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Discard pending request info on cancel
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands a freshly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null  &&  newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item the
                    // service is playing; otherwise the new list is searched by item, then by uri,
                    // and -1 results when the service has no current item.
                    if (newIndex == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Search for the current track by item, then by uri
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's player state is copied onto the new list whenever the service
                // already had a list, including when the lists matched and no index work was done.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null  &&  message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means the primary color comes from the toolbar theme attribute; if that
     * attribute does not resolve (0), primaryColor keeps its previous value, at first 0xDFFFFFFF.
     * The accent color starts equal to primary and is replaced by the theme's secondary color when
     * the theme resolves. Transport controls and time texts get primaryColor, the shuffle and
     * repeat indicators accentColor.
     */
    private void applyThemeColors(int newPrimaryColor) {
        if (newPrimaryColor == -1) {
            // Get theme color
            int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                newPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeIndex));
                primaryColor = newPrimaryColor;
            }
        } else {
            // Use color from screen
            primaryColor = newPrimaryColor;
        }
        // Indicator items
        accentColor = primaryColor;
        int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeIndex), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    // Ringtone, notification sound and alarm sound
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Ringtones are not available on devices without telephony
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selratia.sada_najran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Sets the current index on our playlist before anything else, so even with no service or
     * adapter the list remembers the choice. With both present, the playlist goes to the service
     * and a play intent with TRACK_INDEX starts it. If not yet bound, the same intent is used to
     * bind and the controls update when the connection arrives.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = (adapter != null ?
                (AudioItem) adapter.getItem(position) : null);
        if (clickedItem != null  &&  audioService != null) {
            // Pass our playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateServiceControls();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Produces "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String sendPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, so setAsSound must only be given those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    // Sets the track title and remembers it as the current status text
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
     * Registers an empty list with the playlist id, current modes and owner class name as the
     * manager's current playlist, then passes the resource array ids so the manager service fills
     * in the tracks and saves the file afterwards. The result arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast, which hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542340.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542340_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio542340/playlist_983675_841869_542340";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio542340_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542340_track_files);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542340_track_titles);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542340_track_descriptions);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542340_track_types);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542340_playlist.json");
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the progress to user
        showRefreshProgress();
    }

    /** Reconciles the rows' cache records in the background (CacheSyncTask). */
    private void refreshCacheStates() {
        // Any running sync is cancelled first, so only one task works over the cache records at a
        // time.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use, passing this activity as both its click and context-menu
     * listener; later calls swap the playlist into the existing adapter. It then reconciles cache
     * states if the cache service is bound, scrolls to the saved "listIndex" and handles pending
     * autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542340));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        if (audioCacheService != null) {
            refreshCacheStates();
        }
        // Scroll to last saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-start current item
        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so a paused session of this same playlist is not restarted.
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the intent's track is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                if (!needsAutoPlay) {
                    return;
                }
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !currentPlaylist)) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * The named file that holds the "PLAYLIST_MODE" and "REPEAT_MODE" choices written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPreferences4() {
        return getSharedPreferences("com.selratia.sada_najran.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved mode, defaulting to OFF when none is stored. The fallbacks to the playlist,
     * then the service, then OFF apply only when the preferences object is null. Enum.valueOf
     * throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Restore the user's last choice for repeat mode
        SharedPreferences prefs = getPreferences4();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
     * Enum.valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Restore the user's last choice for shuffle mode
        SharedPreferences prefs = getPreferences4();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
     * player state name and current index. commit writes synchronously, so the values are on disk
     * when onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null  &&  playlist != null  &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 the app needs the user's explicit grant to modify system settings; on earlier
     * versions the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE makes
     * this false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null  ||  telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item is not created yet, refreshInProgress is left true so onCreateOptionsMenu
     * calls this again once the item exists; the flag is also saved across recreation.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);
            pending = false;
        } else {
            // Shown once the menu item exists (see onCreateOptionsMenu)
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Looks the seek bar up if needed, puts it at 0 and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears refreshInProgress, so a pending progress request made before the menu existed is
     * dropped as well.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.a(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Looks the seek bar up afresh on every call. If the service is playing our playlist, the bar
     * is enabled and set from the service's duration and position, a position or duration of -1
     * shows "0:00", the updater loop starts when playing, and user drags seek. Otherwise
     * everything resets to idle defaults and the rows are redrawn.
     */
    private void updateServiceControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null  &&  isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no view or status yet, or the
                    // status is the no_track text, so a title set by a broadcast, such as an error
                    // message, stays.
                    if (trackTitleView == null  ||  statusText == null  ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        // Only user drags act, and seeking happens only while the service holds
                        // our playlist; the time text follows the drag in either case.
                        if (fromUser  &&  audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Disable seekbar and set everything to defaults
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // The time text stands still when idle; stopBlinking does nothing until currentTimeView has
            // been resolved.
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the list from its static current playlist rather than from the intent, so
     * that must be set before the SAVE intent starts it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542340.PlaylistManager.action.SAVE", null, this,
                Audio542340_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542340_playlist.json");
        Audio542340_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopBlinking() {
        if (progressBlinker != null  &&  currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both modes come from the saved preferences first, so the icons show the user's last choice
     * even before a playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored, for example RecyclerView.NO_POSITION (-1) from a row that is
     * no longer bound.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        sendPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's id is the playlist index and its group id the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. Track info
     * is offered only for a non-null item, and the ringtone entry only on phone-capable devices.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPos) {
        if (playlist != null  &&  playlist.isValidIndex(itemPos)) {
            AudioItem selectedItem = playlist.getItem(itemPos);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, itemPos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled  &&  isPhoneCapable()) {
                menu.add(1, itemPos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, itemPos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, itemPos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, itemPos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542340_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme checker reports a "material" theme for this
        // activity.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Callback from request sent to Settings.ACTION_MANAGE_WRITE_SETTINGS
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1  &&  pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                // User didn't say "yes" -- discard pending request info
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our list to the service and plays its current index, or 0 with no playlist.
     * Previous and next go to the service only when it holds our playlist; otherwise they just
     * move our list's current index and redraw the rows without playing. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the playlist index and the group id the action, as set in
     * onCreateContextMenu; an id of -1 or an unknown group goes to the superclass. Every handled
     * group returns true, including when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        // The result of isLiveStream() is unused; the live check that matters happens in
                        // onPrepareDialog for dialog 3.
                        trackItem.type.isLiveStream();
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
            }
            break;
            case 1: {
                // The three sound actions share one path: with system settings already writable
                // they go straight to the storage permission, otherwise they first ask for
                // write-settings access, which resumes through onActivityResult.
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
            }
            break;
            case 2: {
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
            }
            break;
            case 3: {
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
            }
            break;
            case 4: {
                if (shareOptionEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(itemIndex);
                        if (playItem != null) {
                            String shareMessage = nowPlayingText(playItem);
                            // Falls back to the app's label, looked up through the resource id
                            // stored in defaultColor, when the built text is empty.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppLabels.getLabel(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            case 11: {
                // Cache the item, then play it
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    if (cacheItem != null  &&  cacheItem.isCacheable()  &&  !cacheItem.type.isLiveStream()) {
                        // Caches the item, then plays it: a play intent carrying the track index,
                        // playlist id, manager action prefix, optional title and a pending load
                        // intent is wrapped in a PendingIntent that the cache service fires when
                        // ready. Each PendingIntent gets its own request code from
                        // RequestCodes.next(). With the cache service unbound, the same
                        // PendingIntent goes with a DOWNLOAD intent.
                        int autoplayRequestCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String title = cacheItem.title;
                        Intent autoPlayIntent = new Intent("com.selratia.sada_najran.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", itemIndex);
                        autoPlayIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            autoPlayIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542340_PlaylistManager.getActionPrefix());
                        if (title != null  &&  !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.selratia.sada_najran.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio542340_PlaylistManager.buildLoadIntent(this, "Audio542340_playlist.json");
                        autoPlayIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, autoplayRequestCode, autoPlayIntent, 0);
                        // Returns true even though nothing started, so the selection still counts
                        // as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", cacheItem.uri);
                            cacheIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(cacheIntent);
                        }
                        sendPlaybackEvent();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;
            case 12: {
                // Queue for caching
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    // Only cacheable, non-live items are queued; the bound service is used
                    // directly, else a DOWNLOAD intent with AUTOPLAY false starts it.
                    if (cacheItem != null  &&  cacheItem.isCacheable()  &&  !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueue(cacheItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", cacheItem.uri);
                            cacheIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancelling needs the bound cache service; with it unbound the selection does
                // nothing.
                if (playlist != null  &&  audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
            }
            break;
            case 14:
            case 15: {
                playTrack(itemIndex);
                sendPlaybackEvent();
                getActivityTitleForAnalytics();
            }
            break;
            case 16: {
                // Pause and stop apply only when the selected row is the service's current track
                // in our playlist; any other row is ignored.
                if (audioService != null  &&  playlist != null  &&
                        playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(itemIndex)) {
                    // Service is using the same item, so pause it
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case 17: {
                if (audioService != null  &&  playlist != null  &&
                        playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(itemIndex)) {
                    // Service is using the same item, so stop it
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case 18: {
                if (audioService != null  &&  playlist != null) {
                    boolean changed = false;
                    // For the track now playing, the player seeks to 0 and the cached progress is
                    // zeroed; for any other track only the cached progress is zeroed, which needs
                    // the cache service. The rows are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                // Remove from cache
                if (playlist != null) {
                    // Deletes the downloaded file through the bound service, or with a DELETE
                    // intent when unbound.
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownloaded(cacheItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", cacheItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control stub and wires the buttons and list first, since later steps look views
     * up by id. Saved state then restores the track info and refresh flags. A fresh start reads
     * the autoplay track from the intent. Unless the manager is already loading, the playlist is
     * loaded from its file when expandable or built from resource arrays otherwise. Theme colors
     * come last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542340_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // ViewStub.inflate returns the inflated view; a null result hides the stub so no empty
            // space is left.
            if (stub.inflate() == null) {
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            // defaultColor holds the app-name resource id despite its name; it is filled once and
            // then passed to AppLabels.getLabel for share text.
            defaultColor = AppLabels.getLabelId(this);
        }

        // Whether a track info dialog is shown or pending
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted, so it counts as pending even
            // when the dialog flag was false.
            if (pendingTrackInfoItem != null) {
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity after rotation does not replay
        // the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;
        if (!Audio542340_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542340_track_types, R.array.Audio542340_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload immediately when track info is involved
                long maxAge = 86400000L;
                if (showingTrackInfo  ||  trackInfoPending) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio542340/playlist_983675_841869_542340";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio542340_track_files,
                        R.array.Audio542340_track_titles, R.array.Audio542340_track_descriptions,
                        R.array.Audio542340_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is still loading, only a fresh start recomputes whether the list
            // is expandable; after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                refreshNeeded =
                        playlistExpandable = Playlist.isExpandable(this, R.array.Audio542340_track_types, R.array.Audio542340_track_files);
            }
            // We're still expanding the playlist
            if (Audio542340_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Use the volume keys to adjust music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog can
     * fill it, and both the button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the fetch and removes the dialog, so the next
     * showDialog(3) builds it again and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                                .a(R.string.track_info_dialog_title)
                                .a(trackInfoView)
                                .a(new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .a(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .a();
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item is kept only when refreshNeeded is set, which happens for expandable
     * playlists. If progress was requested before the menu existed, refreshInProgress is still set
     * and the progress is shown now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        if (shareMenuEnabled) {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        // Get refresh item
        if (refreshNeeded) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, optionsMenu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info fetch and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each case decides whether it handled the item; unhandled items go to the superclass. Refresh
     * saves the list position first, then re-expands the playlist from the resources.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                sendPlaybackEvent();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // The share text comes from the service's now-playing text unless it is empty or
                // the no_track text, with a remote item's uri appended. Failing that, the
                // playlist's current item is used, and when the text is still empty the app label
                // fills it.
                String nowPlayingText = "";
                if (audioService != null  &&  audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null  &&  title.length() > 0  &&  !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null  &&  item.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item.uri;
                    }
                } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    // Nothing playing right now; use the default
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saving here keeps the list position and player state even if the process is ended before
     * onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * For dialog 2, each section is shown only when its text is non-empty. The scroll position is
     * restored in a post because the ScrollView has not been laid out yet when the dialog is
     * prepared. For dialog 3, the fetch is chosen by item kind: live streams fetch metadata,
     * assets read file info, and anything else reads remote info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo  &&  trackInfoView != null) {
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    t.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        // Now restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml is not fetched again; it goes
                    // straight to the dialog with an empty result.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio542340_MetadataLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoCallback callback = new Audio542340_TrackInfoReadyCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback, new Audio542340_UnableToGetTrackInfoRunnable(this));
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when one is set, e.g.
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3"; with no folder the
                        // uri is used as is.
                        String assetName = (folder != null  &&  !"".equals(folder) ?
                                folder + "/" + uri : uri);
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and an
                        // empty-info runnable is posted instead of leaving the progress dialog up.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio542340_EmptyTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback, new Audio542340_UnableToGetTrackInfoRunnable(this));
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is removed in a post rather than directly,
            // so the removal runs after the show now in progress finishes.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, with repeat
     * defaulting to the off entry for OFF or any unexpected value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        // Shuffle mode
        MenuItem item = optionsMenu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem shuffleMenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        // Repeat mode
        MenuItem repeatItem = optionsMenu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int actionId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        actionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        actionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = submenu.findItem(actionId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * The stored pendingPermissionType is the item index to act on. The pending values are cleared
     * after every result, including denials and unrelated codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Only expandable playlists react. A manager status of EXPANDED triggers a fresh expansion,
     * and SAVED reloads the file with the one-day max age; any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio542340_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that a non-configuration instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate. The dialog scroll offset is captured
     * only while track info is showing, and the pending item is stored only when a fetch is under
     * way.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo  &&  trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh progress and action state
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is bound or pending, binds the
     * cache service, and registers the three receivers with the local broadcast manager so only
     * in-app broadcasts reach them. updateServiceControls then shows idle defaults until the
     * connection arrives and updates them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Start and bind the service
        if (!serviceBound  &&  !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selratia.sada_najran.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.sada_najran.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.sada_najran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.sada_najran.Audio542340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.sada_najran.Audio542340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.sada_najran.Audio542340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.sada_najran.Audio542340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.sada_najran.Audio542340.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateServiceControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, stops the cache sync, unbinds both
     * services and unregisters the receivers, undoing onStart. The cached title view and seek bar
     * are nulled so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable  &&  !Audio542340_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // Stop any running cache tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar background alone; the theme colors are applied in
     * either case, with a toolbarColor of -1 making applyThemeColors resolve the color from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            // Only the playback controls get the swatch background
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    // Notified when a playlist is loaded, expanded or saved
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.sada_najran.Audio542340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was playing our playlist
                boolean sameAsService = true;
                // sameAsService is false with no service or when the service holds a different
                // list; a service with no list at all still counts as the same.
                if (audioService == null  ||
                        (audioService.getPlaylist() != null  &&  !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameAsService = false;
                }
                // Shuffle and repeat settings still apply
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio542340_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateServiceControls();
                    if (audioService != null  &&  isPlayingCurrentPlaylist()  &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.selratia.sada_najran.Audio542340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.selratia.sada_najran.Audio542340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = true;
                if (audioService == null  ||
                        (audioService.getPlaylist() != null  &&  !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio542340_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.selratia.sada_najran.Audio542340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)  &&
                    "com.selratia.sada_najran.Audio542340.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status string
                    // that is not one of its constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only expanding errors affect the refresh progress
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * {@link BroadcastReceiver} that receives updates from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore anything if the service isn't playing the same playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.selratia.sada_najran.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selratia.sada_najran.extra.STATE");
                intent.getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing already shows the pause button and resets the bar to 0 so a new
                    // track starts from the beginning.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateServiceControls();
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
                // As the state changes, the list items change as well
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.selratia.sada_najran.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar position and time text
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selratia.sada_najran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped and the title shows
                // something else, the new text is replaced by an empty title.
                if (nowPlayingText == null  ||  nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null  &&  audioService.getState() == AudioService.PlayerState.Stopped  &&
                        statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.selratia.sada_najran.broadcast.TRACK_CHANGED".equals(action)  &&
                    "com.selratia.sada_najran.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Task that synchronizes the cache entries with the playlist and the
     * state of the player.
     */
    final class CacheSyncTask extends AsyncTask {
        // The activity for which the sync is happening
        Audio542340 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean uiChanged = false;
            if (activityPlaylist != null  &&  activity.audioCacheService != null) {
                // Both network checks are taken once per run, so every row is judged against the
                // same network state.
                boolean wifiConnected = NetworkState.canUseCache();
                boolean anyConnected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // There's no current item unless the service is playing this playlist
                    AudioItem currentItem = (currentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size  &&  !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isContained(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned entry is reset unless the cache can be used and its
                                    // file exists.
                                    if (!(wifiConnected  &&  activity.cachedFileExists(uri))) {
                                        // Reset this entry
                                        activity.audioCacheService.setComplete(uri, false);
                                        uiChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is confirmed when the cache can be used
                                    // and its file exists, otherwise it drops back to NONE; either
                                    // way the rows are redrawn.
                                    if (wifiConnected  &&  activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    uiChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (anyConnected  &&  state == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (item.isCacheable()  &&  !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueue(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING  ||
                                        state == CacheItem.CacheState.STREAMING)  &&
                                        (!currentPlaylist  ||  !sameTrack)) {
                                    // Old item is no longer playing
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    uiChanged = true;
                                }
                            }
                            // Reflect the player state on the current item
                            if (currentPlaylist  &&  sameTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state and does not force a redraw.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, state);
                                uiChanged = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size  &&  !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isContained(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (wifiConnected  &&  activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected  &&  activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                uiChanged = true;
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(uiChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean uiChange = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled()  &&  uiChange  &&  activity.recyclerView != null) {
                // Refresh the list
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }
}
