/*
 * Shows one audio playlist as a list with transport, shuffle, repeat and seek controls, while
 * playback runs in AudioService and downloaded copies are tracked by AudioCacheService. onStart
 * binds both services and registers local broadcast receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters, so the service fields are filled only once the connection
 * callbacks fire after onStart. The playlist is built from string-array resources or loaded and
 * expanded by Audio542335_PlaylistManager, whose broadcasts hand back a playlist that is synced
 * into the service and the list adapter. Context menus lead to ringtone setting, sharing, cache
 * actions and a track info dialog.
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
 * The activity is its own click listener for the control buttons, and also the row click and row
 * context menu listener passed to PlaylistAdapter in refreshAdapter. The adapter reports rows by
 * playlist index, and that index is carried through the context menu as the item id.
 */
public class Audio542335 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" theme applies to this activity.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from AppLabels.getLabelId, and both share paths
     * pass it to AppLabels.getLabel as the fallback share text.
     */
    int accentColor = -1;
    /**
     * The six trackInfo strings are filled by fillTrackInfo, read by onPrepareDialog when dialog 2
     * is shown, and saved and restored through the instance state bundle so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Context menu group 6 sets it before showDialog(3), and
     * onPrepareDialog(3) starts the fetch for it. It is cleared when the result arrives, when the
     * progress dialog is cancelled, on an asset open failure and in onDestroy. A non-null value
     * restored from the bundle makes onCreate treat the info dialog as active.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem; holding it lets the progress dialog's cancel listener and
     * onDestroy cancel it with interruption.
     */
    TrackInfoLoader metadataTask;
    /**
     * Compared with a stream uri by isNewStatus; volatile so a write made on another thread is
     * seen by the UI thread. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from just before dialog 2 is shown until its button or cancel clears it.
     * onPrepareDialog(2) fills nothing while it is false, and a restored true value makes onCreate
     * load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState captures it from the live
     * view, onPrepareDialog reapplies it, and each new result resets it to 0.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ActiveTask audioServiceHolder;
    private boolean audioCacheBound;
    /**
     * At most one reconciliation runs: refreshCacheStates cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * lightIconColor tints the play, pause, previous and next buttons and the title and time
     * texts; darkIconColor tints the shuffle and repeat indicators when their mode is off. Both
     * start at the same value and applyThemeColors recomputes them.
     */
    private int lightIconColor = 0xDFFFFFFF;
    private int darkIconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Both hold -1 when no request is pending. The type is 1, 2 or 3, meaning ringtone,
     * notification sound or alarm in handleRingtonePermission, and it doubles as the runtime
     * permission request code so onRequestPermissionsResult can map the answer back. Every outcome
     * path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * serviceBinding is set before each bindService call so onStart and playTrack do not bind
     * twice while a connection is in flight; serviceBound turns true only in onServiceConnected.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries built in onCreateContextMenu and their
     * handlers in onContextItemSelected; shareMenuShown decides whether the share action stays in
     * the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private AudioService audioService;
    private Playlist playlist;
    private String statusText;
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast is created lazily and reused, so each showToast replaces the text of the current
     * message.
     */
    private Toast toast = null;
    /**
     * pendingAutoPlayTrack comes from the "AutoPlayTrack" extra on a fresh start only, -1 meaning
     * none; autoPlayPending requests track 0 instead. Whichever of onServiceConnected and
     * refreshAdapter first runs with both a playlist and a service consumes them, and a specific
     * track takes precedence over autoPlayPending.
     */
    private boolean autoPlayPending;
    private int pendingAutoPlayTrack = -1;
    /**
     * Set true when the activity is being recreated with retained state and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * View references found lazily by the setters below; onStop nulls trackTitleView and seekBar
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheService audioCacheService;
    /**
     * refreshNeeded decides whether the refresh action stays in the options menu.
     * refreshProgressActive remembers a progress request made while refreshMenuItem did not yet
     * exist, so onCreateOptionsMenu can replay it; both survive recreation through the bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressActive;
    private boolean refreshNeeded;
    private boolean timeBlinkVisible = false;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, here the main
     * thread, so Runnables posted to it from fetch callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Inflated once in onCreateDialog(2); onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    private int lastRotation = -1;
    /**
     * Connection for AudioService. The binder is expected to be a ServiceBinder whose serviceRef
     * yields the service instance, and the null checks that follow cover a null result.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference is stored first because updateSeekBar and
            // isServicePlayingPlaylist below both read it.
            Audio542335.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio542335.this.serviceBound = true;
            // Refreshes seek bar, title, times and buttons from the service as soon as it is
            // known.
            Audio542335.this.updateSeekBar();

            // A service paused on this playlist starts the blinking of the current time, matching
            // what the broadcast receiver does on a Paused state change.
            if (Audio542335.this.audioService != null && Audio542335.this.isServicePlayingPlaylist()
                    && Audio542335.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio542335.this.progressBlinker != null) {
                    Audio542335.this.progressBlinker.start();
                }
            }

            // Reconciles the two playlists. A non-empty service playlist for the same list
            // replaces this screen's instance, so its current index and player state survive, and
            // is pushed into the adapter. A non-empty service playlist for a different list is
            // left untouched. An empty or missing one is replaced by this screen's playlist.
            if (Audio542335.this.playlist != null && Audio542335.this.audioService != null) {
                Playlist servicePlaylist = Audio542335.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio542335.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio542335.this.playlist = servicePlaylist;
                        Audio542335.this.audioService.startIndex = 0;
                        // The start index is reset and setAutoResume is set to false so that
                        // binding alone never starts playback. Playback starts only through the
                        // explicit playTrack calls below.
                        Audio542335.this.audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio542335.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio542335.this.audioService.setPlaylist(Audio542335.this.playlist);
                    Audio542335.this.audioService.startIndex = 0;
                    Audio542335.this.audioService.setAutoResume(false);
                }

                // Pending autoplay runs only here or in refreshAdapter; a specific track wins over
                // the plain request, which plays index 0.
                if (Audio542335.this.pendingAutoPlayTrack >= 0) {
                    Audio542335.this.playTrack(Audio542335.this.pendingAutoPlayTrack);
                    Audio542335.this.pendingAutoPlayTrack = -1;
                    Audio542335.this.autoPlayPending = false;
                }
                else if (Audio542335.this.autoPlayPending) {
                    Audio542335.this.playTrack(0);
                    Audio542335.this.autoPlayPending = false;
                }
            }

            // The indicators are re-tinted from the persisted modes, which applyThemeColors may
            // have reset to the dark tint.
            Audio542335.this.updateShuffleIndicator(Audio542335.this.getShuffleMode());
            Audio542335.this.updateRepeatIndicator(Audio542335.this.getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio542335.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it merges the stored cache file
     * "audio_cache.dat", switches the service to this screen's own cache file and then reconciles
     * the rows.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio542335.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio542335.this.audioCacheBound = true;
            Audio542335.this.audioCacheService.loadAndMerge("audio_cache.dat");
            Audio542335.this.audioCacheService.setCurrentFile("Audio542335_cache.dat");
            // Reconciliation needs audioCacheService, which has just been set; CacheSyncTask does
            // no work without it.
            Audio542335.this.refreshCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio542335.this.audioCacheBound = false;
            Audio542335.this.audioServiceHolder = null;
        }
    };
    /**
     * Toggles the current time text each time the Blinker runs it, so successive runs alternate
     * between shown and hidden. It is started when the service is paused on this playlist and
     * stopped by stopBlinking.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {

            if (Audio542335.this.currentTimeView == null) {
                return;
            }

            // Shows when the flag is true and hides when false, then flips it; starting from false
            // the first run hides the text.
            if (Audio542335.this.timeBlinkVisible) {
                Audio542335.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                Audio542335.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio542335.this.timeBlinkVisible = !Audio542335.this.timeBlinkVisible;
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so pausing or stopping ends the loop until updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {

            if (Audio542335.this.audioService == null) {
                return;
            }

            if (Audio542335.this.seekBar == null) {
                return;
            }

            // A position of -1 means the service has none to report.
            int position = Audio542335.this.audioService.getPosition();

            if (position != -1) {
                Audio542335.this.seekBar.setProgress(position);

                String formatted = TimeFormatter.format(position);
                Audio542335.this.setCurrentTimeText(formatted);
            }
            else {
                // ProgressBar clamps progress into its range, so passing -1 leaves the bar at its
                // start; the text is set to "0:00" directly.
                Audio542335.this.seekBar.setProgress(position);
                Audio542335.this.setCurrentTimeText("0:00");
            }

            if (Audio542335.this.audioService.isPlaying()) {
                final int kDelayMsecs = 1000;
                Audio542335.this.seekBar.postDelayed(Audio542335.this.seekBarUpdater, kDelayMsecs);
            }
        }
    };

    /**
     * Builds the share text for a row. A titled item becomes the title with any of artist, album
     * and year in parentheses, joined by ", ", and a remote item's uri appended after a space. An
     * untitled item uses only its uri. The result is wrapped in the listening_to string; a null
     * item gives that string around "".
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            String label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)";
                // title "Song" with only album "B" gives "Song (B)"; with none of the three the
                // parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;

                        if (hasAlbum) {
                            label += ", " + album;
                        }

                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        label += album;

                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }

                // Only titled items reach this branch; an untitled remote item already uses its
                // uri as the whole label.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else {
                String url = item.uri;
                label = "";
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }

            trackLabel = label;
        }

        String nowPlaying = getString(R.string.listening_to, trackLabel);

        return nowPlaying;
    }

    /**
     * Second step of setting a sound, run once writing system settings is allowed. It records the
     * request, then either asks for external storage permission, with which as the request code
     * and sometimes behind an explanation dialog, or, when permission is already granted, sets the
     * sound at once.
     */
    private void handleRingtonePermission(int which, int index) {
        boolean haveExternalStorageAccess = false;

        // Stored before any dialog or request so onRequestPermissionsResult and onActivityResult
        // can resume with the same track.
        this.pendingPermissionType = which;
        this.pendingPermissionTrack = index;

        // Before Android 6.0 this reports granted when the permission is declared, so the storage
        // step is skipped there.
        int request = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (request != PackageManager.PERMISSION_GRANTED) {

            // The explanation dialog appears only when the system says one should be shown; its
            // positive button asks again using pendingPermissionType as the request code, and
            // every other outcome drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // Inside this listener, which is the dialog button, shadowing the method's
                // argument.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // try again
                                ActivityCompat.requestPermissions(Audio542335.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio542335.this.pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio542335.this.pendingPermissionType = -1;
                                Audio542335.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio542335.this.pendingPermissionType = -1;
                        Audio542335.this.pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(message, onClick, onCancel);
            }
            else {
                // The answer arrives in onRequestPermissionsResult with which as its request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
            }
        }
        else {
            // we have permission
            haveExternalStorageAccess = true;
        }

        // Permission already granted: map 1, 2 and 3 to the ringtone manager types and set the
        // sound directly; any other value sets nothing, and the pending fields are cleared in
        // every case.
        if (haveExternalStorageAccess) {

            switch (which) {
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

            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. Its results arrive as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts in PlaylistManagerReceiver, and NOT_LOADED
     * leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542335.PlaylistManager.action.LOAD", null, this, Audio542335_PlaylistManager.class);

        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542335_playlist.json");
        // onCreate and onRestart pass 86,400,000 ms, that is 60 × 60 × 24 × 1000, one day;
        // onCreate passes 0 instead while the info dialog is showing or being fetched.
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Fills the track-info dialog fields. A real metadata result adds the stream's current song
     * under the item title and builds a multi-line status block from the listener and bitrate
     * figures. DownloadResult.empty() or null leaves the status block empty.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        // Holds the multi-line status block shown in the dialog's status section; an empty value
        // hides that section.
        String shoutcast;
        // The comparison is with the empty() sentinel by identity, not with an empty-looking
        // result.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Morning Show" and song title "Track X" give "Morning Show", two
            // line separators, then "Track X"; an empty song title leaves just "Morning Show".
            this.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // A nonzero status selects the online string; the following lines report current and
            // unique listeners, peak, maximum and bitrate, each on its own line.
            shoutcast = new StringBuilder()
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
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for every result.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Entry point for a finished fetch; it may run off the UI thread, so the dialog work is posted
     * to uiHandler. The task and pending item are cleared first so a later onPrepareDialog(3)
     * finds no pending item and does not start another fetch.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.metadataTask = null;
        this.pendingItem = null;

        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog, so the next showDialog(3) builds it
                    // afresh and prepares a new fetch.
                    Audio542335.this.removeDialog(3);
                    Audio542335.this.fillTrackInfo(item, result);
                    Audio542335.this.trackInfoScrollY = 0;
                    // Must be set before showDialog(2): onPrepareDialog(2) fills nothing while the
                    // flag is false, and showDialog calls it before every show.
                    Audio542335.this.showingTrackInfo = true;
                    Audio542335.this.showDialog(2);
                    Audio542335.this.isNewStatus(item.uri);
                }
            });
        }
    }

    /** Clears the finished fetch before the track info fields are refilled. */
    static void clearTrackInfo(Audio542335 audio) {
        audio.metadataTask = null;
        audio.pendingItem = null;
    }

    /** The refilled track info opens scrolled to its top. */
    static void updateTrackInfoViews(Audio542335 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** The track info dialog needs nothing more before it is shown on this screen. */
    static void prepareInfoDialog(Audio542335 audio) {
    }

    /**
     * Tints the shuffle indicator for a mode: SEQUENTIAL gets the shuffle icon in the dark tint,
     * SHUFFLE keeps the current icon in the light tint, and any other value resets to the icon in
     * the dark tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.darkIconColor;
                break;

            case SHUFFLE:
                color = this.lightIconColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to this screen's playlist, to the service's playlist if any, to the
     * indicator and to the "PLAYLIST_MODE" preference, whose stored name getShuffleMode reads
     * back. A non-empty message is shown as a toast; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        // The service playlist is reshuffled only when isIdentical does not report it as this
        // screen's playlist, which was just shuffled above, so that shared list is not shuffled
        // twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.isIdentical(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the mode is on disk before getShuffleMode is next
        // called.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Shows the repeat mode: OFF uses the repeat icon in the dark tint, ONE_TRACK the repeat-one
     * icon and ALL_TRACKS the repeat icon, both ending in the light tint applied after the switch;
     * any other value resets to the repeat icon in the dark tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.darkIconColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.lightIconColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.lightIconColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a repeat mode to the service, to this screen's playlist, to the indicator and to the
     * "REPEAT_MODE" preference read by getRepeatMode, then shows a non-empty message as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Shared by both permission paths. The callers' listeners tell outcomes apart by the which
     * argument and by cancel, and clear the pending request on every outcome except the positive
     * button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(onClick).b(onClick).a(onCancel).a().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist, play otherwise. The buttons are looked up lazily, and a missing one is
     * skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     * onPrepareDialog(3) fetches live stream metadata only when this is true and otherwise shows
     * an empty result.
     */
    private boolean isNewStatus(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound on Android 6.0 and later when writing system settings is not
     * yet allowed. The positive button opens the system screen for this app with request code 50,
     * and onActivityResult(50) continues with handleRingtonePermission once writing is allowed.
     */
    private void handleSettingsPermission(int which, int index) {
        this.pendingPermissionType = which;
        this.pendingPermissionTrack = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri tells the settings screen which app to show.
                        intent.setData(Uri.parse("package:com.selratia.sada_najran"));
                        Audio542335.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio542335.this.pendingPermissionType = -1;
                        Audio542335.this.pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio542335.this.pendingPermissionType = -1;
                Audio542335.this.pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, onClick, onCancel);
    }

    // Adopts the freshly loaded playlist's position and state from the service's playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service while keeping playback
        // continuous. Without a service or a new playlist nothing changes.
        if (this.audioService == null || newPlaylist == null) {
            return;
        }

        // When the service has no playlist yet, the new one is handed over directly with no index
        // or state to carry.
        Playlist oldPlaylist = this.audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.reset();
            // A service playlist that does not match this screen's playlist but is the same list
            // gets its current track mapped into the new playlist; a service playing a different
            // list keeps it, since the method returns before setPlaylist.
            if (!oldPlaylist.matches((Object) this.playlist)) {
                if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The old current index is kept when it still points at the service's current
                // item. Otherwise the item is looked up in the new playlist by identity and then
                // by uri. Example: old index 3, current item now at position 5 of the new list, so
                // newIndex becomes 5.
                int newIndex = oldPlaylist.getCurrentIndex();
                if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null) {
                        newIndex = newPlaylist.indexOf(current);
                        if (newIndex == -1) {
                            newIndex = newPlaylist.indexOfUri(current.uri);
                        }
                    }
                    else {
                        newIndex = -1;
                    }
                }

                // An index the new playlist rejects, including -1, leaves its current index
                // unchanged.
                if (newPlaylist.isValidIndex(newIndex)) {
                    newPlaylist.setCurrentIndex(newIndex);
                }
            }

            // The player state is copied so the new playlist reports the same playing, paused or
            // stopped state as the service.
            newPlaylist.playerState = this.audioService.getState();
        }

        // startIndex is reset to 0 at every hand-over in this class.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.startIndex = 0;
    }

    /**
     * Ignores null or empty messages; otherwise reuses the single Toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Recomputes the icon tints and applies them to the controls. A color of -1 means no swatch:
     * the toolbar theme's primary color is used, and without a toolbar theme the light tint keeps
     * its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                this.lightIconColor = color;
            }
        }
        else {
            this.lightIconColor = color;
        }

        // The dark tint falls back to the light tint and is replaced by the toolbar theme's
        // secondary color derived from it when that theme exists.
        this.darkIconColor = this.lightIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.darkIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), this.lightIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.lightIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.lightIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the dark tint whatever their mode; updateShuffleIndicator and
        // updateRepeatIndicator restore the mode tint when called.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.lightIconColor);
        }
    }

    /**
     * Final step of setting a ringtone, notification sound or alarm. Each failed check shows a
     * long toast and returns: storage not mounted, no playlist, bad index, live stream, or a
     * ringtone on a device without a phone radio. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the ringtone type.
     */
    private void setAsSound(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
            item = this.playlist.getItem(index);
        }
        else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no fixed file to store as a sound.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // hasCellRadio treats a missing telephony service as a radio, so only a device reporting
        // no phone type is refused.
        if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item goes in the intent as a Parcelable; onCreate reads the same type back with
        // getParcelable.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.selratia.sada_najran.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks the total time view up lazily and skips the update if it is missing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The playlist cursor moves first; the service is told to play
     * only when the adapter has an item at the index and the service is connected. With no service
     * the request is dropped here, and pending autoplay is retried from onServiceConnected
     * instead.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The service always receives this screen's playlist before the play command, replacing
        // any other list it was playing.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);

            // The track index travels as an extra; startService delivers the play command even
            // when the activity is not bound.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updateSeekBar to refresh the title, since a null view counts as unknown
            // there.
            this.trackTitleView = null;

            // Not yet bound: bind using the same intent and return, because onServiceConnected
            // calls updateSeekBar itself.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Looks the current time view up lazily and skips the update if it is missing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone manager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and setAsSound receives only the three handled types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, so it is saved in the bundle and
     * compared with the no_track string by updateSeekBar and the receivers.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The shell built here carries the fixed playlist id, the persisted modes and this
     * class name but no tracks, and is handed over with setCurrentPlaylist before the EXPAND
     * intent is sent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542335.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542335_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio542335/playlist_983675_841869_542335";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio542335_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets resource ids, not arrays; files, titles, descriptions and types are
        // parallel arrays, as in onCreate's addTracks call.
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542335_track_files);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542335_track_titles);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542335_track_descriptions);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542335_track_types);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542335_playlist.json");
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The matching hideRefreshProgress runs on PLAYLIST_EXPANDED, on an ERROR broadcast with
        // status ERROR_EXPANDING, and in onStop.
        showRefreshProgress();
    }

    /**
     * Pushes the current playlist into the list, reconciles cache states, restores the list
     * position saved by savePlaybackState and then handles pending autoplay.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as row click and context menu listener;
        // later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio542335));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Cache reconciliation needs the bound cache service; otherwise the cache connection
        // callback starts it later.
        if (this.audioCacheService != null) {
            refreshCacheStates();
        }

        // getPreferences is this activity's own file, separate from the mode preferences in
        // getAudioPreferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits while either the playlist or the service is missing, so the flags stay
        // set for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.pendingAutoPlayTrack >= 0) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The parse is isStopped() || (isPaused() && !matches): playback starts only when
                // the service is stopped or paused on another list, so a screen returning to its
                // own paused or playing list is not restarted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    playTrack(this.pendingAutoPlayTrack);
                }
                // The requested track is dropped even when playback was not started, so it is
                // tried only once.
                this.pendingAutoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /** Reconciles the rows' cache records in the background (CacheSyncTask). */
    private void refreshCacheStates() {
        // cancel(true) interrupts the previous task; its onPostExecute then does not run, so only
        // the newest task refreshes the list.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
        }
        this.syncTask = new CacheSyncTask();
        // The task reads playlist, service and cache fields through this reference on its worker
        // thread.
        this.syncTask.activity = this;
        this.syncTask.execute();
    }

    /**
     * A fixed file name holds the shuffle and repeat modes, separate from the list position file
     * from getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.selratia.sada_najran.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode from preferences, OFF when none is stored. Enum.valueOf throws on a
     * stored name that is not a mode. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row, or 0 when none is, plus the playlist's player state
     * name and current index. refreshAdapter scrolls back to "listIndex" on the next load.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }

        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service exists and its playlist is the same list as this screen's. Most
     * controls and every service broadcast are ignored while it is false.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Writing system settings needs no runtime grant before Android 6.0.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE hides the
     * ringtone entry and makes setAsSound refuse ringtones.
     */
    private boolean hasCellRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh menu item present the progress is shown on it and nothing stays pending;
     * otherwise refreshProgressActive records the request so onCreateOptionsMenu shows it once the
     * item exists.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(this.refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        this.refreshProgressActive = pending;
    }

    /**
     * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
     * show stale progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(this.refreshMenuItem);
        }
        this.refreshProgressActive = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service is on this
     * playlist the bar is enabled and set from the current track; otherwise everything is reset to
     * "no track", blinking stops and the list is redrawn.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        if (this.audioService != null && isServicePlayingPlaylist()) {
            this.seekBar.setEnabled(true);

            if (this.audioService.hasTrack()) {
                // The bar's maximum is the track duration, so progress and positions use the same
                // units as getPosition and seekTo.
                this.seekBar.setMax(this.audioService.getDuration());

                // The title is replaced only when unknown or showing no_track, so a message set by
                // a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                // A position of -1 is shown as progress 0 and "0:00"; a duration of -1 is shown as
                // "0:00" too.
                int position = this.audioService.getPosition();
                String currentTime;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second seekBarUpdater loop only while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }

            // The listener is installed only on this branch. User drags seek the service while it
            // is still on this playlist; the time text follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio542335.this.audioService != null) {
                        if (Audio542335.this.isServicePlayingPlaylist()) {
                            Audio542335.this.audioService.seekTo(progress);
                        }
                        Audio542335.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            // The return skips the reset branch below.
            updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }

        // No service, or a service playing another list: the controls return to the idle state.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist, not as an extra, and
     * asks it to save to the playlist file; onStop and PLAYLIST_LOADED call this.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542335.PlaylistManager.action.SAVE", null, this,
                Audio542335_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542335_playlist.json");
        Audio542335_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops the Blinker and forces the time text visible, since it may have stopped in the hidden
     * phase. It does nothing while either reference is missing.
     */
    private void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row click from PlaylistAdapter; a negative index is ignored and any other plays that row.
     */
    @Override
    public void onItemClick(int currentTrack) {

        if (currentTrack < 0) {
            return;
        }

        playTrack(currentTrack);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        return;
    }

    /**
     * Builds the row menu. Each entry's group id names the action and its item id is the playlist
     * index, and onContextItemSelected reads both back. An invalid index adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info flow and is offered only when the item exists.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio; notification and alarm entries need only
        // their flags.
        if (this.ringtoneAllowed) {
            if (hasCellRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (this.notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

        return;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542335_activity_title);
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
        boolean isDetail = false;

        return isDetail;
    }

    /**
     * True only when the shared themeChecker reports the "material" theme for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = themeChecker.hasTheme(this, "material");

        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;

        return enabled;
    }

    /**
     * Request code 50 comes from handleSettingsPermission. If writing settings is now allowed and
     * a request is pending, the flow continues with the storage permission step; if not, the
     * pending request is dropped. Every result still reaches the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                        handleRingtonePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                    }
                }
                else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

        return;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it is on this playlist; shuffle and repeat cycle their
     * modes. Unknown views return early.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        boolean isPlayerButton = false;

        switch (v.getId()) {
            // Play hands this screen's playlist to the service and starts at its current index, so
            // pressing play while another list plays switches lists.
            case R.id.play:
                if (this.audioService == null) {
                    return;
                }

                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int startIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                startService(intent);

                isPlayerButton = true;
                break;

            case R.id.pause:
                if (this.audioService == null) {
                    return;
                }

                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
                break;

            case R.id.stop:
                if (this.audioService == null) {
                    return;
                }

                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
                break;

            // With the service on another list, previous and next only move this playlist's cursor
            // and redraw the rows; nothing plays.
            case R.id.prev:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the persisted mode rather
            // than the playlist field.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
            // toast.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;

            default:
                return;
        }

        if (isPlayerButton) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return;
    }

    /**
     * Dispatches row menu choices. The group id selects the action and the item id is the playlist
     * index; an id of -1 and unknown groups go to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the ringtone, notification sound or alarm. Without permission to
            // write settings the settings screen is requested first, then storage permission, then
            // setAsSound runs.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, id);
                    }
                    else {
                        handleSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, id);
                    }
                    else {
                        handleSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, id);
                    }
                    else {
                        handleSettingsPermission(3, id);
                    }
                }
                break;

            // Share sends plain text through a chooser-less ACTION_SEND built from
            // buildTrackLabel.
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(id);
                        if (selected != null) {
                            String label = buildTrackLabel(selected);

                            // An empty label falls back to the listening_to string around the app
                            // label for accentColor.
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, AppLabels.getLabel(this, this.accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info starts by showing the progress dialog; onPrepareDialog(3) then starts the
            // fetch for pendingItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(id);
                    if (selected != null) {

                        selected.type.isLiveStream();

                        this.pendingItem = selected;
                        showDialog(3);
                    }
                }
                break;

            // Queues a download of a cacheable, non-stream item: directly through the bound cache
            // service, or with a DOWNLOAD intent with autoplay off when not bound.
            case 12:

                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(id);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {

                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueue(selected.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", selected.uri);
                            cacheIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Downloads the item and plays it when done. The play intent carries the index, player
            // type, playlist id, manager action prefix, title and a PendingIntent that reloads the
            // playlist file, and the cache service fires it after the download.
            case 11:

                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(id);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {

                        // Request codes must differ between tracks: for PendingIntents with equal
                        // action and component and the same request code, flag 0 returns the first
                        // one with its old extras, so another track's index would be played.
                        int code = RequestCodes.next();

                        Playlist p = this.playlist;
                        String title = selected.title;

                        Intent playIntent = new Intent("com.selratia.sada_najran.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", p.id);
                        }
                        // The prefix and the load intent let the service reload this screen's
                        // playlist by itself.
                        String actionPrefix = Audio542335_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selratia.sada_najran.extra.TITLE", title);
                        }

                        Intent pendingPlaylistLoadIntent = Audio542335_PlaylistManager.load(this, "Audio542335_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), pendingPlaylistLoadIntent, 0);
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        // getService may return null, reported by the toast in the else branch.
                        PendingIntent autoPlay = PendingIntent.getService(this, code, playIntent, 0);
                        if (autoPlay != null) {

                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selected.uri, false, true, autoPlay);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(cacheIntent);
                            }
                        }
                        else {
                            // Returns true because the choice was handled, even though nothing
                            // started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it nothing is done.
            case 13:

                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(id);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row like a row click.
            case 15:
            case 14:
                playTrack(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the service's current track of this playlist; any other
            // row returns true without effect.
            case 16:
                if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(id)) {
                    return true;
                }

                this.audioService.startIndex = 0;
                this.audioService.setAutoResume(false);

                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(pauseIntent);
                break;

            case 17:
                if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(id)) {
                    return true;
                }

                this.audioService.startIndex = 0;
                this.audioService.setAutoResume(false);

                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(stopIntent);
                break;

            // Restart: for the current track the service seeks to 0, and the cache service's saved
            // progress for the uri is reset to 0 in both branches when bound. The list is redrawn
            // only when something was reset.
            case 18:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }

                boolean updated = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {

                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);

                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                    }

                    updated = true;
                }
                else {

                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(id), 0);

                        updated = true;
                    }
                }

                if (updated) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the downloaded copy through the bound cache service, or with a DELETE intent
            // when not bound.
            case 19:

                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(id);
                    if (selected != null) {

                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteDownloaded(selected.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", selected.uri);
                            startService(cacheIntent);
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
     * Builds the screen: inflates the controls, wires the buttons and list, restores saved state,
     * reads the autoplay extra, starts loading or builds the playlist, and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int toolbarTitle = R.string.Audio542335_activity_title;

        setToolbarTitle(toolbarTitle);

        // The controls live in a ViewStub; when inflation yields no view the stub is hidden.
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id its layout declares rather than
            // getting a new one.
            audioControls.setInflatedId(-1);

            View controlList = audioControls.inflate();
            if (controlList == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is assumed present; it is used without a null check here and in later
        // methods.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means not yet resolved.
        if (this.accentColor == -1) {
            this.accentColor = AppLabels.getLabelId(this);
        }

        boolean showingInfo = false;
        // Restores the fields saved by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = this.showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending fetch restored from the bundle counts as showing the info, so the playlist
            // load below uses a max age of 0.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // Restoring the refresh flags lets onCreateOptionsMenu rebuild the menu as it was.
            this.refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // play again.
        Intent startingIntent = getIntent();
        if (startingIntent != null && savedInstanceState == null) {
            this.pendingAutoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit track index triggers autoplay from here.
        this.autoPlayPending = false;

        // While the manager is not already loading, an expandable playlist is loaded from its
        // saved file and a fixed one is built from resources now.
        if (!Audio542335_PlaylistManager.isLoading(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542335_track_types, R.array.Audio542335_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;

                // 86,400,000 ms, one day.
                long maxAge = 60 * 60 * 24 * 1000;
                if (this.showingTrackInfo || showingInfo) {
                    maxAge = 0;
                }

                startPlaylistLoad(maxAge);
            }
            else {
                // Fixed playlist: built here from the four parallel resource arrays with the
                // persisted modes, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio542335/playlist_983675_841869_542335";
                builder = builder.addTracks(this, R.array.Audio542335_track_files, R.array.Audio542335_track_titles, R.array.Audio542335_track_descriptions, R.array.Audio542335_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                builder.shuffleMode = shuffleMode;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                builder.repeatMode = repeatMode;
                builder.ownerClassName = getClass().getName();

                this.playlist = builder.build();

                refreshAdapter();
            }
        }
        else {
            // A load is already running, for example after recreation: the expandable flags are
            // recomputed only on a fresh start, since a restored bundle already holds them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542335_track_types, R.array.Audio542335_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Audio542335_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The rotation at creation time is kept in lastRotation.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            this.lastRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to use the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyThemeColors(-1);

        return;
    }

    /**
     * Creates managed dialogs once per id: 2 is the track info dialog and 3 the fetch progress
     * dialog. onPrepareDialog fills them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both the button and cancel clear showingTrackInfo, so a later save does not mark
                // the dialog as open.
                DialogInterface.OnClickListener onClick = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio542335.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio542335.this.showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this).a(R.string.track_info_dialog_title)
                        .a(this.trackInfoView).a(onClick).a(onCancel).a();
                break;

            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch with interruption and
                // clears the pending item. Without a running task it does nothing.
                DialogInterface.OnCancelListener onCancelProgress = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (Audio542335.this.metadataTask == null) {
                            return;
                        }

                        Audio542335.this.metadataTask.cancel(true);
                        Audio542335.this.metadataTask = null;

                        Audio542335.this.pendingItem = null;

                        // removeDialog makes the next showDialog(3) build a new progress dialog
                        // and prepare a new fetch.
                        removeDialog(3);

                        return;
                    }
                };
                pdialog.setOnCancelListener(onCancelProgress);

                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action shows in the bar when there is room, or is removed. The refresh action
     * stays only when refreshNeeded and replays any progress requested before it existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressActive) {
                showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad once the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that set processed return true here; the rest go to the base
     * class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Shuffle items change the mode silently and leave processed false, so the base class
            // also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items act only when a playlist exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            // Share prefers the service's now-playing text, wrapped in listening_to, with a remote
            // item's uri appended; with no track in the service it uses the playlist's current
            // item, and finally the app label.
            case R.id.share:
                String label = "";
                // The service's track is used even when it belongs to another playlist.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += item2.uri;
                    }
                }
                else if (this.playlist != null) {
                    // -1 means the playlist has no current item.
                    int index = this.playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem current = this.playlist.getCurrentItem();
                        label = buildTrackLabel(current);
                    }
                }

                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppLabels.getLabel(this, this.accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                startActivity(intent);

                processed = true;
                break;

            // Refresh saves the list position first so refreshAdapter can restore it after
            // expansion.
            case R.id.refresh:

                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
                processed = true;
                break;

            default:
                break;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        this.retainingInstance = false;
    }

    /**
     * showDialog calls this before every show. For dialog 2 it fills the fields from the trackInfo
     * strings; for dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Outside an active showing, or before the view was inflated, the dialog keeps its
                // previous contents.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }

                // An empty title shows the track_has_no_title text.
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    tv.setText(title);
                }

                // Each optional section, artist, album, year, status and description, shows its
                // heading, line and text only when the value is non-empty, and is gone otherwise.
                View divider = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider2 = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.album_heading);
                View divider3 = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider3 != null) {
                        divider3.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider3 != null) {
                        divider3.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                View divider4 = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider4 != null) {
                        divider4.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider4 != null) {
                        divider4.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll position is applied in a posted Runnable so the new text has
                        // been laid out before scrolling; the offset is applied only when a
                        // description exists.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio542335.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // No pending item, for example a progress dialog restored after its fetch
                // finished: a posted Runnable dismisses it.
                if (this.pendingItem == null) {
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new DismissTrackInfoRunnable(this));
                    }

                    break;
                }

                // Live streams fetch stream metadata unless the uri matches lastBadHtml, in which
                // case an empty result is shown straight away.
                if (this.pendingItem.type.isLiveStream()) {
                    if (isNewStatus(this.pendingItem.uri)) {
                        AudioItem item = this.pendingItem;
                        Audio542335_MetadataLoadCallback callback = new Audio542335_MetadataLoadCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        this.metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        // DownloadResult.empty() makes fillTrackInfo use only the item title and
                        // description.
                        showTrackInfo(this.pendingItem, DownloadResult.empty());
                    }
                }
                else {
                    String filename = this.pendingItem.uri;

                    final AudioItem item = this.pendingItem;

                    TrackInfoCallback callback = new Audio542335_TrackInfoReadyCallback(this, item);

                    // Asset items are opened from the app's assets under the playlist folder;
                    // other items are read from their uri by RemoteInfoTask. Both tasks get a
                    // Runnable for the failure case.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback, new Audio542335_UnableToGetTrackInfoRunnable(this));
                        this.metadataTask = task;
                        try {

                            String assetFilename = filename;
                            // Example: folder "audio" and uri "track1.mp3" open
                            // "audio/track1.mp3"; a null or empty folder uses the uri alone.
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFilename = folder + "/" + assetFilename;
                            }

                            AssetFileDescriptor assetFD = getAssets().openFd(assetFilename);

                            AssetFileDescriptor[] assets = { assetFD };
                            task.execute(assets);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // The asset could not be opened: the fetch state is cleared and an
                            // empty info result is posted to the UI thread.
                            this.metadataTask = null;
                            this.pendingItem = null;

                            if (this.uiHandler != null) {
                                Runnable handleError = new Audio542335_EmptyTrackInfoRunnable(this, item);
                                this.uiHandler.post(handleError);
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback, new Audio542335_UnableToGetTrackInfoRunnable(this));
                        this.metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                break;

            default:
                break;
        }

        return;
    }

    /**
     * Checks the submenu items that match the persisted modes: shuffle on unless SEQUENTIAL, and
     * repeat off, single or all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int selectedId = R.id.shuffle_mode_on;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                }
                item = sub.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int selectedId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }

                item = sub.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by handleRingtonePermission. A grant sets
     * the pending track; a denial or an empty result array does nothing. The pending request is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * For an expandable playlist only: resumes ads, then re-expands if the manager reports
     * EXPANDED or reloads with a one-day max age if it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio542335_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(60 * 60 * 24 * 1000);
            }
        }

        return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        return;
    }

    @Override
    protected void onResume() {
        super.onResume();

        return;
    }

    /**
     * Marks that the activity is being recreated with retained state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending fetch is saved as its item, so onPrepareDialog(3) starts it again after
        // recreation.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is stored and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the services and registers the receivers that onStop releases, then syncs the
     * controls. updateSeekBar runs before the connection callback, so it shows the idle state
     * until onServiceConnected updates it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 0 binds to AudioService; the binding flag keeps
        // playTrack from binding again while this is in flight.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            android.content.Intent intent = new android.content.Intent("com.selratia.sada_najran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start registers it exactly once.
        if (this.audioServiceReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.selratia.sada_najran.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.ERROR");
            // With the DEFAULT category in the filter, broadcasts sent with that category also
            // match.
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.sada_najran.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.selratia.sada_najran.Audio542335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.sada_najran.Audio542335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.sada_najran.Audio542335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.sada_najran.Audio542335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.sada_najran.Audio542335.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache
     * reconciliation, unbinds both services, unregisters the receivers, drops cached views and
     * hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {

            if (!Audio542335_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioCacheBound) {
            unbindService(this.audioCacheServiceConnection);
            this.audioCacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        // The progress flag is cleared so a later menu build does not show stale progress.
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 means none: the controls keep their background. The alternate swatch becomes
     * the icon tint, with -1 falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int alternateSwatchRGB) {
        if (swatchRGB != -1) {

            this.toolbarColor = swatchRGB;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(alternateSwatchRGB);

        return;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class calls this hook to set the layout.
     */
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

    /**
     * Handles the playlist manager's broadcasts for this screen. LOADED and EXPANDED adopt the
     * manager's current playlist, NOT_LOADED starts an expansion, and ERROR hides the refresh
     * progress only for an expansion error. SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.sada_najran.Audio542335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: the service gets the new playlist only
                // when it has none or its playlist is the same list as the old one, so a service
                // playing another screen's list is left alone.
                boolean updateService = true;
                if (Audio542335.this.audioService == null
                        || Audio542335.this.audioService.getPlaylist() != null && !Audio542335.this.audioService.getPlaylist().isSamePlaylist(Audio542335.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio542335.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542335.this.getShuffleMode();

                // The persisted modes, read just above, override whatever modes the loaded
                // playlist carries.
                Playlist p = Audio542335_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio542335.this.playlist = p;

                    Audio542335.this.playlist.repeatMode = repeatMode;

                    Audio542335.this.playlist.shuffleMode = shuffleMode;

                    // Syncing first maps the service's current track into the new list before the
                    // adapter shows it.
                    Audio542335.this.syncServicePlaylist(Audio542335.this.playlist);

                    Audio542335.this.refreshAdapter();

                    Audio542335.this.updateShuffleIndicator(Audio542335.this.getShuffleMode());
                    Audio542335.this.updateRepeatIndicator(Audio542335.this.getRepeatMode());

                    // The loaded playlist is saved back, with the persisted modes applied.
                    Audio542335.this.savePlaylist();

                    if (updateService) {
                        Audio542335.this.audioService.setPlaylist(Audio542335.this.playlist);
                        Audio542335.this.audioService.startIndex = 0;
                    }

                    Audio542335.this.updateSeekBar();

                    // Paused on this playlist: the time text starts blinking, as in
                    // onServiceConnected.
                    if (Audio542335.this.audioService != null && Audio542335.this.isServicePlayingPlaylist()) {
                        AudioService.PlayerState currentServiceState = Audio542335.this.audioService.getState();
                        if (currentServiceState == AudioService.PlayerState.Paused) {
                            if (Audio542335.this.progressBlinker != null) {
                                Audio542335.this.progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.selratia.sada_najran.Audio542335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                Audio542335.this.expandPlaylist();
            }
            else if ("com.selratia.sada_najran.Audio542335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as PLAYLIST_LOADED, except nothing is saved here and the refresh
                // progress is hidden even when no playlist was returned.
                boolean updateService = true;
                if (Audio542335.this.audioService == null
                        || Audio542335.this.audioService.getPlaylist() != null && !Audio542335.this.audioService.getPlaylist().isSamePlaylist(Audio542335.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio542335.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio542335.this.getShuffleMode();

                Playlist p = Audio542335_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio542335.this.playlist = p;

                    Audio542335.this.playlist.repeatMode = repeatMode;

                    Audio542335.this.playlist.shuffleMode = shuffleMode;

                    Audio542335.this.syncServicePlaylist(Audio542335.this.playlist);

                    Audio542335.this.refreshAdapter();

                    Audio542335.this.updateShuffleIndicator(Audio542335.this.getShuffleMode());
                    Audio542335.this.updateRepeatIndicator(Audio542335.this.getRepeatMode());

                    if (updateService) {
                        Audio542335.this.audioService.setPlaylist(Audio542335.this.playlist);
                        Audio542335.this.audioService.startIndex = 0;
                    }
                }

                Audio542335.this.hideRefreshProgress();

            }
            else if (!"com.selratia.sada_najran.Audio542335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selratia.sada_najran.Audio542335.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra names a PlaylistStatus; Enum.valueOf throws on any other
                // string.
                String errorStatus = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio542335.this.hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Mirrors the service's broadcasts in the controls. Every broadcast is ignored while the
     * service is on another list, so a second screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio542335.this.isServicePlayingPlaylist()) {
                return;
            }

            if ("com.selratia.sada_najran.broadcast.STATE_CHANGED".equals(action)) {

                String extra = intent.getStringExtra("com.selratia.sada_najran.extra.STATE");

                intent.getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);

                // The STATE extra is parsed by name; a null or unknown name throws from valueOf.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(extra);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to zero.
                    case Preparing:
                        if (Audio542335.this.audioService != null) {
                            String title = Audio542335.this.audioService.getNowPlayingText();
                            Audio542335.this.setTrackTitle(title);
                        }

                        Audio542335.this.updatePlayPauseButtons(true);

                        Audio542335.this.stopBlinking();

                        if (Audio542335.this.seekBar != null) {
                            Audio542335.this.seekBar.setProgress(0);
                        }
                        Audio542335.this.setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and time, shows play, stops blinking and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (Audio542335.this.seekBar == null) {
                            Audio542335.this.seekBar = (SeekBar) Audio542335.this.findViewById(R.id.seekbar);
                        }
                        if (Audio542335.this.seekBar != null) {
                            Audio542335.this.seekBar.setProgress(0);
                        }
                        Audio542335.this.setCurrentTimeText("0:00");

                        Audio542335.this.updatePlayPauseButtons(false);

                        Audio542335.this.stopBlinking();

                        if ((Audio542335.this.statusText != null) && (!Audio542335.this.statusText.equals(Audio542335.this.getString(R.string.no_track)))) {
                            String noTrack = "";

                            Audio542335.this.setTrackTitle(noTrack);
                        }

                        break;

                    // Playing calls updateSeekBar, which also restarts the once-a-second position
                    // loop.
                    case Playing:
                        Audio542335.this.updateSeekBar();

                        Audio542335.this.updatePlayPauseButtons(true);

                        Audio542335.this.stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time text.
                    case Paused:
                        Audio542335.this.updatePlayPauseButtons(false);

                        if (Audio542335.this.progressBlinker != null) {
                            Audio542335.this.progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing markers follow the
                // service.
                RecyclerView.Adapter adapter = Audio542335.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selratia.sada_najran.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are applied only while a seek bar reference is held.
                if (Audio542335.this.seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.selratia.sada_najran.extra.SEEK_POSITION", 0);
                    Audio542335.this.seekBar.setProgress(currentPosition);

                    String formatted = TimeFormatter.format(currentPosition);
                    Audio542335.this.setCurrentTimeText(formatted);
                }

            }
            else if ("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty now-playing text shows no_track. While the service is stopped a
                // non-empty text is blanked, unless the title already reads no_track.
                String nowPlaying = intent.getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT");

                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = Audio542335.this.getString(R.string.no_track);
                }
                else if ((Audio542335.this.audioService != null) && (Audio542335.this.audioService.getState() == AudioService.PlayerState.Stopped)) {

                    if ((Audio542335.this.statusText != null) && (!Audio542335.this.statusText.equals(Audio542335.this.getString(R.string.no_track)))) {
                        String noTrack = "";
                        nowPlaying = noTrack;
                    }
                }
                Audio542335.this.setTrackTitle(nowPlaying);

            }
            else if (!"com.selratia.sada_najran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selratia.sada_najran.broadcast.ERROR".equals(action)) {

                // Errors replace the title with the service's message; TRACK_CHANGED matches no
                // branch.
                String message = intent.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio542335.this.setTrackTitle(message);
                }
            }
            return;
        }
    }

    /**
     * Reconciles each row's cache record with the files on disk and with playback, off the UI
     * thread. It returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by refreshCacheStates before execute.
         */
        Audio542335 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null && this.activity.audioCacheService == null) {
                }
            }
            else {
                // When the cache cannot be used every pinned or downloaded record is treated as
                // missing its file. Example: a DOWNLOADED record then becomes NONE.
                boolean cacheAllowed = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With a service the loop also updates playing state; without one only the file
                // checks run in the second loop.
                if (this.activity.audioService != null) {
                    boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

                    // The empty item stands in when the service plays another list, so isSameAs
                    // never compares against null.
                    AudioItem currentItem = AudioItem.empty();
                    if (playing) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    int count = this.activity.playlist.size();
                    // Each pass checks isCancelled, so a cancelled task stops between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            boolean cached = true;

                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (this.activity.audioCacheService.isContained(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);

                                // A pinned record whose file is missing is marked incomplete; an
                                // existing file leaves it unchanged.
                                if (cacheItem.pinned) {
                                    cached = false;

                                    if (cacheAllowed && this.activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getPath(key));
                                        if (file.exists()) {
                                            cached = true;
                                        }
                                    }

                                    if (!cached) {
                                        this.activity.audioCacheService.setComplete(key, false);
                                        changed = true;
                                    }

                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record is confirmed complete when its file
                                    // exists and reset to NONE when not; either way the list is
                                    // redrawn. Example: a deleted file turns DOWNLOADED into NONE.
                                    cached = false;

                                    if (cacheAllowed && this.activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getPath(key));
                                        if (file.exists()) {
                                            cached = true;
                                        }
                                    }

                                    if (cached) {
                                        this.activity.audioCacheService.setComplete(key, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are re-queued when downloads are allowed and the
                                // item is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueue(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is set to STOPPED.
                                    if ((!playing) || (!isCurrentItem)) {
                                        this.activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track of this list is marked STREAMING or
                            // PLAYING while playing and PAUSED while paused.
                            if (playing) {
                                if (isCurrentItem) {
                                    if (this.activity.audioService.isPlaying()) {
                                        CacheItem.CacheState state;
                                        if (this.activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        }
                                        else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                        this.activity.audioCacheService.setState(key, state);

                                        changed = true;

                                    }
                                    else if (this.activity.audioService.isPaused()) {
                                        this.activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // No service: only the pinned and DOWNLOADED file checks run, and no playback
                    // state changes.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            boolean cached = true;

                            String key = item.uri;

                            if (this.activity.audioCacheService.isContained(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);

                                if (cacheItem.pinned) {
                                    cached = false;

                                    if (cacheAllowed && this.activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getPath(key));
                                        if (file.exists()) {
                                            cached = true;
                                        }
                                    }

                                    if (!cached) {
                                        this.activity.audioCacheService.setComplete(key, false);
                                        changed = true;
                                    }

                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cached = false;

                                    if (cacheAllowed && this.activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getPath(key));
                                        if (file.exists()) {
                                            cached = true;
                                        }
                                    }

                                    if (cached) {
                                        this.activity.audioCacheService.setComplete(key, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                        }
                    }
                }
            }

            Boolean b = new Boolean(changed);
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and a record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {

                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            return;
        }
    }
}
