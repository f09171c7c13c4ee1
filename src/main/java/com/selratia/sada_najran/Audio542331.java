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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio542331 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the three sound targets. The same value travels as pendingRequestCode, as
     * the permission request code handed to ActivityCompat.requestPermissions, and as the switch
     * key in saveToStorage and onRequestPermissionsResult, so the three must stay distinct and
     * must not collide with ANDROID_SETTINGS_REQUEST_CODE.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Dialog id for showDialog and onCreateDialog. Managed-dialog ids are a separate space from
     * request codes, so sharing the value 2 with REQUEST_SET_NOTIFICATION causes no clash; it only
     * has to differ from DIALOG_METADATA.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult recognises the return by this value and then resumes the pending sound
     * request.
     */
    private static final int ANDROID_SETTINGS_REQUEST_CODE = 50;

    private static boolean enabled = true;
    /**
     * One theme checker shared by every instance; isParentReachable asks it about the current
     * theme.
     */
    private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();
    /**
     * Background colour of the music controls, set only when onToolbarSwatchReady receives a title
     * colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing.
     * updatePlaybackUi only overwrites the title from the service while this is null or still the
     * no-track text, the Stopped handler uses it to decide whether to blank the title, and it is
     * saved across recreation under StatusText.
     */
    private String statusText;

    /**
     * Label id used to name the app in share text; -1 until onCreate resolves it through
     * AppLabels.
     */
    int brandId = -1;
    /**
     * File name the playlist manager loads from, saves to and writes after expanding; all three
     * requests pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio542331_playlist.json";
    /**
     * The cache connection first merges the records of CACHE_FILENAME into the cache service and
     * then switches the service to AUDIOCACHESERVICE_CACHE_FILENAME as its current file;
     * onServiceConnected keeps that order.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIOCACHESERVICE_CACHE_FILENAME = "Audio542331_cache.dat";
    private static final String ANALYTICS_EVENT_TYPE = "Audio";
    /**
     * The list this screen shows; null until built in onCreate or delivered by the playlist
     * manager. When the service already holds the same playlist, onServiceConnected replaces this
     * with the service's own instance so that the screen and the service then work on one object
     * and one current index.
     */
    private Playlist playlist;
    /**
     * Sound request carried across the permission dialogs and the settings round trip: the request
     * code and the track index it applies to. -1 in both means nothing is pending, and each path
     * that finishes or refuses the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onStop unbinds; serviceBound tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActiveTask cacheState;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so each message replaces the text of the same toast object
     * rather than a new toast being made per call.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons. applyToolbarColors replaces both from the toolbar theme or the
     * palette swatch; the active one goes to play, pause, previous, next and the time and title
     * texts, the inactive one to the shuffle and repeat indicators while their mode is off.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding is set when bindService is called and cleared in onStop together with
     * serviceBound, so onStart does not bind a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheServiceBound;
    private CacheRefreshTask cacheTask;

    /**
     * Switches for the context menu entries and the share action; onCreateContextMenu only adds,
     * and onContextItemSelected only acts on, entries whose switch is on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Phase of the pause blink: the blinker runnable shows the current-time text when this is
     * true, hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Each receiver is null while unregistered; onStart registers one only when its field is null
     * and onStop unregisters it and nulls the field, which keeps each receiver registered at most
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created during construction, so it posts to the main thread's looper; track info results and
     * dialog removal go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
     * a fresh launch and consumed once, by onServiceConnected or refreshPlaylistList, whichever
     * first has both a playlist and a service; it is then reset so a later reconnect does not
     * restart the track.
     */
    private int autoPlayTrack = -1;

    /**
     * Refresh action of the options menu; kept only while needRefreshAction is true, null
     * otherwise, and the item that showRefreshAction and hideRefreshAction work on.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction was called before the menu item existed; onCreateOptionsMenu
     * replays the call once refreshMenuItem is known. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager rather than being built in place;
     * decided by Playlist.isExpandable from the track types and files arrays and saved across
     * recreation. onRestart and onStop only talk to the manager while this is true.
     */
    private boolean playlistExpandable;
    /**
     * When set and autoPlayTrack is -1, the first track is played once a playlist and a service
     * are both present; cleared after use.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Whether the track info dialog is open; cleared by its button or by cancelling, and saved
     * across recreation. While it is set, onCreate asks for the playlist with a max age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's description, restored after layout in onPrepareDialog and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Text for each section of the track info dialog; onPrepareDialog hides a section whose text
     * is null or empty. All of them are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final int DIALOG_METADATA = 3;
    /**
     * Track whose info is being fetched or is about to be; onPrepareDialog for DIALOG_METADATA
     * starts the fetch for it, and it is saved as GettingTrackInfo so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Address that isNewHtml compares against: a live stream whose URI equals it gets no new
     * metadata fetch. Restored from the saved state; volatile so a read on any thread sees the
     * latest write.
     */
    volatile String lastBadHtml;

    /**
     * Binds the activity to AudioService. On connection it refreshes the controls, starts the
     * pause blink, reconciles the playlist with the one the service holds and consumes any pending
     * autoplay; disconnection only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The null checks on audioService below also cover a binder whose serviceRef.get()
            // returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Called before the playlist is reconciled so the seek bar, times and buttons reflect
            // the service as soon as it is reachable.
            updatePlaybackUi();
            // A service already paused on this playlist gets the blinking time at once, as a
            // Paused broadcast would give it.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused && blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist is adopted only when it is the same playlist; a
                // different one is left alone here and is replaced only when the user plays a
                // track through playTrack.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means later index moves and shuffles on
                        // either side act on one object.
                        playlist = servicePlaylist;

                        // startIndex 0 and autoResume off accompany the hand-over here, as they do
                        // in playTrack.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // No playlist or an empty one in the service: it is given this screen's list
                    // so it can play from it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Pending autoplay: an explicit index wins over autoPlayPending. Example: launched
                // with AutoPlayTrack 3, this plays track 3 and resets autoPlayTrack to -1, so the
                // rebind in the next onStart does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons come from the saved preferences, not from the service, so they match what the
            // options menu checks.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is left in place; only the flag records that the binding dropped.
            serviceBound = false;
        }
    };


    /**
     * Binds AudioCacheService; on connection it loads and merges the cache records and runs a
     * CacheRefreshTask so the rows show current download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadAndMerge(CACHE_FILENAME);
            cacheService.setCurrentFile(AUDIOCACHESERVICE_CACHE_FILENAME);
            // refreshCacheStates relies on cacheService, so it runs only after the service is
            // assigned and its files are set.
            refreshCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    /**
     * Blink driven by Blinker: each run flips the current-time text between visible and invisible.
     * Example: with blinkVisible false the run hides the text and sets the flag true, and the next
     * run shows it again. Started when playback is paused and stopped by stopBlinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek bar updater: reads the service position, shows it, and reposts itself every 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop and is
     * restarted by updatePlaybackUi.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    // -1 means the service has no position; the time text then reads 0:00.
                    if (msec != -1) {
                        seekBar.setProgress(msec);

                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);

                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shared preferences that hold the PLAYLIST_MODE and REPEAT_MODE keys; separate from
     * getPreferences, which holds the list scroll index and playback state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.selratia.sada_najran.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved shuffle mode, SEQUENTIAL when none was saved. valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode constant, and since it
     * never yields null the fallback chain below runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the repeat mode: REPEAT_MODE from the preferences, OFF when unset, with the
     * playlist, the service and finally OFF as fallbacks only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        // If no mode set, use the playlist or service mode
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Remembers where the list was and what was playing. The first completely visible row is
     * stored as listIndex, 0 when no row is fully visible, and refreshPlaylistList scrolls back to
     * it; the player state and current track are added when a playlist exists. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when both the service and this screen's playlist exist and the service's playlist
     * is the same playlist. Most controls use this to decide whether to talk to the service or
     * just move the local cursor.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                thisPlaylist = true;
            }
        }
        return thisPlaylist;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true; from
     * API 23 on it depends on the user's grant, which requestWriteSettings asks for.
     */
    private boolean canWriteSystemSettings() {
        boolean allowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Treats a missing TelephonyManager as cellular; otherwise a phone type of PHONE_TYPE_NONE
     * means no radio. Ringtones are offered and set only when this is true, while notification and
     * alarm sounds do not depend on it.
     */
    private boolean hasCellularRadio() {
        boolean isCellular = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            return isCellular;
        } else {
            int phoneType = telManager.getPhoneType();
            isCellular = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
            return isCellular;
        }
    }

    /**
     * When the menu item exists it is passed to the MenuItemCompat helper now and the pending flag
     * is cleared; without it progressWhenReady is set, so onCreateOptionsMenu calls this again
     * once the menu is built.
     */
    private void showRefreshAction() {
        boolean setProgressState = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            setProgressState = false;
        }
        progressWhenReady = setProgressState;
    }

    /**
     * Passes the menu item to the helper when present, and always drops a pending request so a
     * later menu build does not replay showRefreshAction.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call because onStop nulls it. When the service plays this playlist the
     * bar is enabled, sized to the track and positioned, and the progress loop is started;
     * otherwise the controls are reset to an idle no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // See if a track is loaded
                if (audioService.hasTrack()) {
                    // Yes, set the seek bar max to the track length
                    seekBar.setMax(audioService.getDuration());
                    // Get the track title only if title text not yet set
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // titleView is nulled by playTrack and onStop, so after either the title
                        // is taken from the service again; otherwise a title set by a broadcast is
                        // kept.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);

                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    msec = audioService.getDuration();
                    if (msec != -1) {
                        setTotalTimeText(TimeFormatter.format(msec));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the 1000 ms progress loop; it stops rescheduling once the service is
                    // no longer playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);

                }
                // Installed on each call. Only user drags act: the service seeks only while it
                // plays this playlist, but the time label follows the drag whenever a service is
                // known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn against the idle state; recyclerView is assigned in onCreate,
                // before any onStart reaches here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause and hides play only when the service is playing this screen's playlist;
     * isPlayingThisPlaylist is consulted only when isPlaying is true. Example: while another
     * screen's playlist plays, this screen shows its play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hasPlaylist = false;
        if (isPlaying) {
            hasPlaylist = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Display name of a RingtoneManager type for the refusal toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, and the callers here pass only these
     * three.
     */
    private String getSoundTypeName(int type) {
        String soundType = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    /**
     * Sets a track as a system sound by starting SetRingtoneService with the item, the playlist
     * folder and the type. It refuses with a toast, in this order, when external storage is not
     * mounted, there is no playlist, the index is invalid, the item is a live stream, or a
     * ringtone is asked for on a device without a cellular radio. Example: on a device with no
     * radio, TYPE_NOTIFICATION goes ahead while TYPE_RINGTONE shows the ringtone refusal toast.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selratia.sada_najran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching for the total-time text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value is kept even when the
     * view is missing; titleView is looked up again after playTrack or onStop null it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Tints the shuffle indicator: SHUFFLE keeps its current drawable and uses the active colour,
     * any other mode resets the shuffle drawable and uses the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int iconColor;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveIconColor;
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iconColor = activeIconColor;
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveIconColor;
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Picks the repeat drawable and tint: OFF uses the plain repeat icon in the inactive colour,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int iconColor;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveIconColor;
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeIconColor;
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = activeIconColor;
                    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The following setColorFilter call replaces this one, so the icon ends up
                    // tinted with activeIconColor.
                    repeatIndicator.setColorFilter(accentColor);
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveIconColor;
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, persists it
     * under REPEAT_MODE and shows the message when it is non-empty; the options menu passes null,
     * so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, reshuffling it when the mode is SHUFFLE, then
     * to the service's playlist, then updates the icon and persists PLAYLIST_MODE. A message is
     * toasted only when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service holds this very playlist, as after onServiceConnected adopted it,
            // the shuffle above already covered it; the service list is shuffled separately only
            // when isIdentical says otherwise or there is no local playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdentical(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Reconciles the rows' cache records in the background (CacheRefreshTask). */
    private void refreshCacheStates() {
        // A previous refresh is cancelled first so only the newest run redraws the list;
        // cancel(true) may interrupt its worker thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        // The task reads the playlist and the services through this reference, so it must be set
        // before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Shows the current playlist: creates the adapter on first use and swaps the playlist into it
     * afterwards, refreshes cache states when the cache service is bound, restores the saved
     * scroll position, and consumes a pending autoplay if a service is known.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542331));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        if (cacheService != null) {
            refreshCacheStates();
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaybackState; 0 when nothing was saved.
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay runs only when the service is stopped, or paused on a different playlist, so a
        // track paused in this playlist is left as it is; the request is cleared either way.
        // Without a playlist or a service it stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track when it
     * is the same playlist the service is already using.
     */
    private void assignPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When matches reports a mismatch with the screen's playlist field, the service
                // list is replaced only if it is the same playlist, and its current index is
                // carried over. The receivers call this right after assigning the playlist field,
                // so the field already holds the new list here.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist in the service is kept; neither the service nor
                        // newPlaylist changes.
                        return;
                    }
                    // The service's own index is kept when its item agrees with the service's
                    // current item; otherwise the current item is searched in the new list by item
                    // and then by URI. Example: the service index is -1 but its current item sits
                    // at 6 in the new list, so index becomes 6 and the new list's cursor moves
                    // there.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state whenever the service had a
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or was not turned away above; the new list
            // replaces the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Inflates the controls, wires the clicks, sets up the list, restores saved dialog and menu
     * state, then gets a playlist: built at once from resource arrays when it is not expandable,
     * otherwise requested from the playlist manager unless it is already busy, in which case its
     * broadcast will deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager used by onStart and onStop for all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542331_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id set in its own layout instead of taking
            // one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons found here are cached in the fields that updatePlayPauseButtons also fills
        // lazily.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in
        // playTrack and updatePlaybackUi.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (brandId == -1) {
            brandId = AppLabels.getLabelId(this);
        }

        boolean startingTrackInfo = false;
        // A recreation restores the dialog, title and refresh state; a saved pendingItem means an
        // info fetch was under way, which sets startingTrackInfo.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the title text last displayed
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");


            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so a recreated activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The playlist manager is idle: an expandable playlist is loaded from file with a max age
        // of one day, or 0 when the info dialog is open or pending; a fixed one is built from the
        // four resource arrays with the playlist id and the saved modes and shown at once.
        if (!Audio542331_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542331_track_types,
                    R.array.Audio542331_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !startingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio542331/playlist_983675_841869_542331";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio542331_track_files,
                            R.array.Audio542331_track_titles,
                            R.array.Audio542331_track_descriptions,
                            R.array.Audio542331_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542331_track_types,
                        R.array.Audio542331_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio542331_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no palette swatch yet, so the icon colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);

    }

    /**
     * Binds the audio service unless bound or binding, binds the cache service unless bound, and
     * registers the service, ringtone and playlist manager receivers with the local broadcast
     * manager, so they only get broadcasts sent inside this process. BIND_AUTO_CREATE creates a
     * service that is not yet running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selratia.sada_najran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter basicFilter = new IntentFilter("com.selratia.sada_najran.broadcast.STATE_CHANGED");
            basicFilter.addAction("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            basicFilter.addAction("com.selratia.sada_najran.broadcast.POSITION_CHANGED");
            basicFilter.addAction("com.selratia.sada_najran.broadcast.TRACK_CHANGED");
            basicFilter.addAction("com.selratia.sada_najran.broadcast.ERROR");
            basicFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, basicFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selratia.sada_najran.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the new connection arrives, so it reflects whatever audioService holds from
        // an earlier binding, or the idle state when there is none.
        updatePlaybackUi();
    }

    /**
     * Return from the system write-settings screen: with the grant, the pending sound request
     * continues through saveToStorage; without it the request is dropped. Every result is still
     * passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ANDROID_SETTINGS_REQUEST_CODE) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveToStorage(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the request first because the rationale dialog and onRequestPermissionsResult read it
     * back. Without the storage permission it shows the rationale dialog when the platform asks
     * for one and otherwise requests the permission directly, with the sound request code as the
     * permission request code; with the permission it sets the sound at once and clears the
     * pending request.
     */
    private void saveToStorage(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRequestCode, set from this call's requestCode,
                                    // so onRequestPermissionsResult can tell which sound type was
                                    // meant.
                                    ActivityCompat.requestPermissions(Audio542331.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                // Any other button counts as a refusal and drops the pending
                                // request, as does cancelling the dialog below.
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Builds and shows the permission prompt with the given message; both callers treat any button
     * other than BUTTON_POSITIVE, and a cancel, as a refusal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .a()
                .show();
    }

    /**
     * Sets the sound only when the first result is a grant; the pending request is cleared after
     * every code, including ones handed to super. Example: denying the storage prompt for an alarm
     * sound does nothing and resets both pending fields.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Keeps the sound request pending and asks the user to allow writing system settings; the
     * positive button opens this package's page of the system write-settings screen, whose return
     * reaches onActivityResult with ANDROID_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.selratia.sada_najran"));
                            startActivityForResult(i, ANDROID_SETTINGS_REQUEST_CODE);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Asks the playlist manager service to load the playlist file, passing maxAgeMillis through as
     * given. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542331.PlaylistManager.action.LOAD",
                null, this, Audio542331_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's current-playlist slot before the service is started,
     * since the save intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542331.PlaylistManager.action.SAVE",
                null, this, Audio542331_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio542331_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying the id, source, modes and owner but no tracks
     * from addTracks, passes the four resource array ids and asks it to save after expanding. The
     * reply is a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh action shown here is hidden
     * again when either arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542331.PlaylistManager.action.EXPAND",
                            null, getApplicationContext(), Audio542331_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio542331/playlist_983675_841869_542331";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio542331_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542331_track_files);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542331_track_titles);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542331_track_descriptions);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542331_track_types);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is reported reachable only when the theme checker finds the material
        // theme.
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A title colour of -1 means the swatch has none, so the controls keep their background; the
     * body text colour is passed on to decide the icon tints.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int swatchBodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchBodyTextColor);
    }

    /**
     * Chooses the icon colours and tints the controls. With -1 the active colour is the primary
     * colour of the toolbar theme, kept as before when the theme attribute does not resolve to a
     * non-zero id. The inactive colour is the theme's secondary colour for that active colour, or
     * the active colour itself without a theme. Shuffle and repeat start in the inactive colour
     * until updateShuffleIcon and updateRepeatIcon retint them.
     */
    private void applyToolbarColors(int swatchBodyTextColor) {
        if (swatchBodyTextColor == -1) {
            int titleTextColor;
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                titleTextColor = ThemeUtils.getPrimaryColor(themedContext);
                activeIconColor = titleTextColor;
            }
        } else {
            activeIconColor = swatchBodyTextColor;
        }

        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            inactiveIconColor = ThemeUtils.getSecondaryColor(themedContext, activeIconColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeIconColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeIconColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeIconColor);
        }
    }

    /**
     * False for null and for the address held in lastBadHtml; onPrepareDialog starts a live
     * metadata fetch only when this is true.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * True when the cache service is bound and a file exists at the path it maps the non-empty
     * name to; CacheRefreshTask calls this from its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Fills the track info fields from a fetch result and opens the dialog. The task and pending
     * item are cleared at once; the rest is posted to the handler so the dialog calls run on the
     * main thread. Without a result, or with the shared empty result compared by reference, only
     * the item title and description are shown; otherwise the song title and the station figures
     * are added.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it again.
                    removeDialog(DIALOG_METADATA);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcast = "";
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // Example: item title T and song title S give T, a blank line, then S.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online.
                        shoutcast = (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // Each figure goes on its own line below the online or offline status:
                        // current and unique listeners, peak, maximum, then bitrate.
                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which reads the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);

                }
            });
        }
    }

    /** Clears the finished fetch before the track info fields are refilled. */
    void removeTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** The refilled track info opens scrolled to its top. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog shows at once on this screen: there is no fade to start. */
    void startTrackInfoFadeout() {
    }

    /**
     * Ignores null or empty messages; otherwise reuses the single toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The item id carries the track index and the group id the action. Groups 1 to 4 and 6 are the
     * ones onCreateContextMenu adds; groups 11 to 19 act on the download cache and the service.
     * handled starts true, so every listed group reports the event consumed even when its guard
     * fails; only unknown groups and NO_POSITION go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // With system settings writable the storage permission is checked next;
                    // otherwise the write-settings grant is asked for first and onActivityResult
                    // resumes through saveToStorage.
                    if (canWriteSystemSettings()) {
                        saveToStorage(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
                    }
                    handled = true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        saveToStorage(REQUEST_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                    handled = true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        saveToStorage(REQUEST_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM, trackIndex);
                    }
                    handled = true;
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    // Shares the track description as plain text; describeTrack wraps it in the
                    // listening-to text, and the brand name fills in only when that comes back
                    // empty.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                String brandName = AppLabels.getLabel(this, brandId);
                                shareText = getString(R.string.listening_to, brandName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    handled = true;
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean isLivestream = audioItem.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for DIALOG_METADATA, which
                        // reads pendingItem.
                        pendingItem = audioItem;
                        showDialog(DIALOG_METADATA);
                    }
                }
                handled = true;
                break;

            case 14:
            // Both groups play the chosen track the same way as a row tap.
            case 15: {
                playTrack(trackIndex);

                String eventName = getAnalyticsEventName();
                String trackTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Pause only acts on the track the service is on in this playlist; for any other row
            // nothing happens.
            case 16:
                boolean isResuming = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    isResuming = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (isResuming) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                        handled = true;
                    }
                }
                break;

            // Stop, with the same guard as pause.
            case 17:
                boolean isReplaying = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    isReplaying = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (isReplaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                        handled = true;
                    }
                }
                break;

            // Restart from the beginning: on the current track the service seeks to 0 and the
            // cached progress is reset; on another track only the cached progress is reset, and
            // only with the cache service bound. Rows are redrawn when either happened.
            case 18:
                boolean isPlayingFromBeginning = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        isPlayingFromBeginning = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        isPlayingFromBeginning = true;
                    }
                    if (isPlayingFromBeginning) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            handled = true;
                        }
                    }
                }
                break;

            // Deletes the downloaded copy, directly through the bound cache service or otherwise
            // through a DELETE intent that starts it.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownloaded(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.selratia.sada_najran.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.sada_najran.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Queues a download for cacheable, non-live items only; with the cache service unbound
            // a DOWNLOAD intent with AUTOPLAY false starts it instead.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueue(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.sada_najran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Download and play: builds a PLAY intent for AudioService with the index, playlist
            // id, manager prefix and title, adds a pending intent that reloads the playlist file,
            // and hands the wrapped play intent to the cache service with autoplay on, either
            // directly or through a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        String requestTrackTitle = audioItem.title;

                        // Fresh request codes keep these pending intents from matching ones built
                        // earlier for other tracks, since intents that differ only in extras
                        // compare equal and equal intents with equal codes share one
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = null;
                        Playlist currentPlaylist = playlist;

                        Intent playIntent = new Intent("com.selratia.sada_najran.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        String playlistManagerPrefix = Audio542331_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                        if (requestTrackTitle != null && !requestTrackTitle.isEmpty()) {
                            playIntent.putExtra("com.selratia.sada_najran.extra.TITLE", requestTrackTitle);
                        }

                        Intent loadIntent = Audio542331_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(
                                this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String eventName = getAnalyticsEventName();
                        String trackTitle = getActivityTitleForAnalytics();
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the long-press menu for a valid row: the title as header and a track info entry when
     * the item exists, then ringtone (only with a cellular radio), notification, alarm and share
     * entries as their switches allow. Each entry's group id names the action and its item id is
     * the row index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        String headerTitle = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                headerTitle = item.title;
                menu.setHeaderTitle(headerTitle);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasCellularRadio()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        String eventName = getAnalyticsEventName();
        String trackTitle = getActivityTitleForAnalytics();
    }

    /**
     * Plays a row: moves the local cursor, hands this playlist to the service, replacing whatever
     * it held, and starts a PLAY intent with the index. Nothing is sent when the adapter has no
     * item there or no service is known. titleView is nulled so the title is taken from the
     * service again. If not bound, it binds with the same intent and onServiceConnected then
     * refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Saves the dialog, title and refresh state for recreation. The description scroll offset is
     * read from the live dialog view and saved only while the dialog shows; otherwise
     * TrackInfoScrollY is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, SAVED reloads the file saved from onStop with a one-day max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio542331_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are saved on every pause so refreshPlaylistList
        // can restore them.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache refresh, unbinds both services, unregisters the receivers,
     * drops the cached views so the next updatePlaybackUi finds them again, and hides the refresh
     * action.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio542331_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference before the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu, pins the share action when sharing is on and removes it
     * otherwise, and keeps the refresh item only while needRefreshAction is set, replaying a
     * showRefreshAction requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes. Example: a saved repeat mode of
     * ONE_TRACK checks repeat_mode_single; any shuffle mode other than SEQUENTIAL checks
     * shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuItemId = -1;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The shuffle items set the mode and still report unhandled, so
     * super also sees them; the repeat items act only with a playlist. Refresh saves the scroll
     * position and then expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        Playlist.ShuffleMode newMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean handled = true;
        switch (menuItemId) {
            case R.id.goto_current_track:
            {
                // This action only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String trackTitle = getActivityTitleForAnalytics();
                break;
            }

            // Share text: with a loaded track it is the listening-to text for the now-playing
            // title, followed by the address when the item is remote; otherwise the playlist's
            // current item through describeTrack; the brand name is the fallback. Example: title S
            // from a remote item gives the listening-to text for S, a space, then its URI.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {

                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        text += getString(R.string.listening_to, titleText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {

                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }
                if (text.length() == 0) {
                    String brandName = AppLabels.getLabel(this, brandId);
                    text = getString(R.string.listening_to, brandName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
                handled = false;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist. Previous and next go to the service while
     * it plays this playlist, and otherwise only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String trackTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, with a toast naming the new mode.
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A delayed ad load fills the same content ad layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the managed dialogs. The track info dialog gets a freshly inflated view each time it
     * is created and clears showingTrackInfo when closed or cancelled, so it is not restored. The
     * metadata dialog is an indeterminate progress dialog whose cancel stops the running fetch and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .a(R.string.track_info_dialog_title)
                    .a(trackInfoView)
                    .a(onClickListener)
                    .a(cancelListener)
                    .a();
                break;
            case DIALOG_METADATA:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog for
                            // DIALOG_METADATA creates it again.
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the dialogs each time they are shown. For track info each section is shown with its
     * text, or hidden with its heading and divider when empty. For the metadata dialog it starts
     * the fetch for pendingItem, choosing a live-stream, asset or remote loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the no-title text rather than hiding the
                        // section.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_METADATA) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                boolean isLivestream = item.type.isLiveStream();

                // Live streams fetch station metadata unless isNewHtml rejects their address, in
                // which case the dialog shows the item with an empty result.
                if (isLivestream) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio542331_MetadataLoadCallback(this, item));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                    return;
                }
                pendingItem = item;
                final TrackInfoCallback callback = new Audio542331_TrackInfoReadyCallback(this, item);
                boolean isAsset = item.isAsset();
                // Assets are opened under the playlist folder when one is set. Example: folder
                // audio and uri a.mp3 open audio/a.mp3. An IOException drops the fetch and posts
                // the empty-info runnable instead.
                if (isAsset) {
                    trackInfoTask = new AssetInfoTask(callback, new Audio542331_UnableToGetTrackInfoRunnable(this));
                    try {
                        String assetPath = item.uri;
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                            assetPath = playlist.folder + "/" + assetPath;
                        }
                        ((AssetInfoTask)trackInfoTask).execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio542331_EmptyTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    // Other items are read remotely from their URI; the same unable-to-get
                    // runnable handles failure.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback, new Audio542331_UnableToGetTrackInfoRunnable(this));
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                }

            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_METADATA);
                    }
                });
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542331_activity_title);
    }

    /**
     * Worked value: ANALYTICS_EVENT_TYPE Audio gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. With a title it appends album, artist and year in
     * brackets, joined by commas and skipping empty ones, then the URI for a remote item. Without
     * a title the URI alone is used, or an empty string. Example: title T, no album, artist A and
     * year Y give T (A, Y). The result is wrapped in the listening-to text.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            boolean liveStream = false;
            description = item.title;
            if (description != null && description.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                liveStream = item.isRemote();
                if (liveStream) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                description = item.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Reconciles each row's cache record with the files and the player on a background thread and
     * reports whether anything changed. It reads the activity's playlist and services directly
     * from the worker thread. With the audio service known it also requeues downloads and marks
     * the current track as playing, streaming or paused; without it only pinned and downloaded
     * records are checked.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Set by refreshCacheStates before execute.
         */
        Audio542331 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run: whether cached files may be used and whether queued downloads
                // may start.
                boolean allowCaching = NetworkState.canUseCache();
                boolean allowCaptureQueue = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentTrack is AudioItem.empty() for another playlist; isCurrent below only
                    // matters when samePlaylist is true.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (activity.cacheService.isContained(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A pinned record is marked incomplete when caching is not allowed
                                // or its file is gone. A downloaded record is confirmed complete
                                // when usable and reset to NONE otherwise. Example: a downloaded
                                // file deleted from storage turns its record into NONE.
                                if (cacheItem.pinned) {
                                    boolean pinnedInvalid = !(allowCaching && activity.isCachedFileAvailable(fromUri));
                                    if (pinnedInvalid) {
                                        activity.cacheService.setComplete(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isUsable = allowCaching && activity.isCachedFileAvailable(fromUri);
                                    if (isUsable) {
                                        activity.cacheService.setComplete(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records are enqueued again when downloads are allowed;
                                // PLAYING or STREAMING records that are not the service's current
                                // track in this playlist are set to STOPPED.
                                if (allowCaptureQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueue(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track in this playlist gets STREAMING or
                            // PLAYING while it plays and PAUSED while paused, after the checks
                            // above.
                            if (samePlaylist) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isContained(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean pinnedInvalid = !(allowCaching && activity.isCachedFileAvailable(fromUri));
                                    if (pinnedInvalid) {
                                        activity.cacheService.setComplete(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isUsable = allowCaching && activity.isCachedFileAvailable(fromUri);
                                    if (isUsable) {
                                        activity.cacheService.setComplete(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(updated);
        }

        /**
         * Runs on the main thread and redraws the list only when the run changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service plays this
     * screen's playlist; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selratia.sada_najran.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selratia.sada_najran.extra.STATE");
                int type = intent.getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing: the title comes from the service, the pause button shows,
                    // blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped: the bar and time reset and the title is blanked unless it already
                    // shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.sada_najran.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar found by updatePlaybackUi; before that they
                // are dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selratia.sada_najran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT");
                // An empty text shows no-track; while the service is stopped a real text gives an
                // empty title unless the no-track text is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.selratia.sada_najran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selratia.sada_najran.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Ignores every intent it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes playlist manager results. Loaded and expanded playlists become the screen's playlist
     * with the saved modes and go to the service and the list; a failed load falls back to
     * expanding from resources; an expansion error hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds the one this screen had.
                boolean isPlayingPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        isPlayingPlaylist = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542331_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Saved modes win over those stored in the loaded file.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    assignPlaylistToService(playlist);

                    refreshPlaylistList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager after being shown.
                    savePlaylistFile();
                    // isPlayingPlaylist is only true with audioService set, so this call cannot
                    // reach a null service.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused && blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        isPlayingPlaylist = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542331_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    assignPlaylistToService(playlist);

                    refreshPlaylistList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Same guard as for a loaded playlist; the manager was asked to save after
                    // expanding, so no save is started here.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion is over, so the refresh action is hidden.
                hideRefreshAction();
            } else if ("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selratia.sada_najran.Audio542331.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusAction = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS");
                if (statusAction != null) {
                    // valueOf throws for an unknown status name; only an expansion error changes
                    // the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAction);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches both ringtone service actions and does nothing for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selratia.sada_najran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stops the blink only once the current-time view has been found, then forces the text visible
     * so it does not stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

}
