/*
 * Runs an audio playlist screen. It builds or loads a Playlist from resource arrays, shows it in a
 * RecyclerView through PlaylistAdapter, and forwards play, pause, seek, skip, shuffle and repeat
 * choices to AudioService, either by binding to it or by sending it action intents. The bindings
 * to AudioService and AudioCacheService, and three local broadcast receivers, are set up in
 * onStart and released in onStop. Their callbacks fill the shared fields audioService,
 * audioCacheService and playlist, which the other methods read after a null check. Loading,
 * expanding and saving the playlist go through Audio542341_PlaylistManager intents, and its
 * broadcasts replace the local playlist and pass it to the service. Per-track context menu entries
 * lead to ringtone setting behind two permission steps, sharing, cache downloads and a track info
 * dialog filled by background tasks.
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
 * The activity listens to its own control buttons and to the adapter rows, so PlaylistAdapter
 * calls back into onItemClick and onCreateContextMenu with the row's track index.
 */
public class Audio542341 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the persisted shuffle and repeat choices under PLAYLIST_MODE and REPEAT_MODE. This
     * file is separate from the getPreferences file, which keeps list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.selratia.sada_najran.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Label id used to build the fallback share text. It stays -1 until onCreate fills it from
     * AppLabels.
     */
    int appIndex = -1;

    /**
     * Maps a RingtoneManager type constant to its display string for toast messages. Any other
     * value throws. Every caller in this class passes only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textResourceId);
    }

    /**
     * Runs its guards in a fixed order: external storage is mounted, a playlist exists, the index
     * is valid, the item is not a live stream, and a ringtone request has telephony. Each failed
     * guard shows a toast and returns. Only when all pass is the item, with the playlist folder
     * and the type, handed to SetRingtoneService, which reports back through broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Ensure we can use external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem audioItem;
            // An out-of-range index, -1 included, leaves audioItem null instead of reaching
            // getItem, so it ends at the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            else {
                audioItem = null;
            }
            if (audioItem != null) {
                // Check for live stream
                if (audioItem.type.isLiveStream()) {
                    // Live streams have no fixed file to copy, so they are turned away before the
                    // service is started.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones can't be set on devices without telephony
                if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start service
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.selratia.sada_najran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                // startService is used rather than binding, so the work continues even if this
                // screen stops before it finishes.
                startService(serviceIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service and a local playlist both exist and the service holds the same
     * playlist. UI updates and AudioServiceReceiver use it to ignore a service that is busy with
     * another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamPreference = PlayerType.STREAM;

    /**
     * Set by playerConnection once the service is connected. onStop clears it after unbinding.
     */
    private boolean playerBound = false;
    /**
     * Marks a bindService call that has not connected yet, so onStart does not bind a second time
     * while one is pending.
     */
    private boolean playerBinding = false;
    /**
     * Tracks the AudioCacheService binding so onStart binds only once and onStop unbinds only when
     * bound.
     */
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * Only one CacheSyncTask is meant to run: refreshCacheStates cancels the previous one before
     * starting another, and onStop cancels the last.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity on the main thread, so Runnables posted by background track info
     * callbacks run on the UI thread, where dialogs may be changed.
     */
    private final Handler uiHandler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Mirrors the text last put in the title view. It is saved and restored across recreation and
     * compared with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean refreshEnabled;
    /**
     * Remembers a request to show the refresh indicator that arrived before the menu existed.
     * onCreateOptionsMenu applies it later.
     */
    private boolean refreshVisible;
    private MenuItem refreshMenuItem;

    /**
     * Item whose track info is being fetched for the progress dialog. It is saved as a parcelable
     * and restored in onCreate, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoLoader currentTrackTask;

    /**
     * These track info fields feed dialog 2 in onPrepareDialog and are carried through the saved
     * instance bundle, so a recreated dialog shows the same data.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and reapplied
     * by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * When a stream URL equals this value, isNotLastBadUrl rejects it and the stream's info is
     * shown without a metadata fetch. Being volatile, a write made on one thread is seen by
     * others.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's click and cancel listeners clear
     * it, and a true value also stops onCreate from starting a 24-hour-cached playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Ringtone request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, with -1
     * meaning none. It is set together with pendingPermissionTrack before any dialog or system
     * prompt, and both are reset to -1 on every outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * These flags decide which context menu entries are added and whether the matching actions
     * run. shareInActionBar pins the share item to the toolbar instead of removing it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;

    private static boolean enabled = true;
    /**
     * One static instance shared by all instances of this screen. isParentReachable asks it
     * whether the material theme is active.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Set true when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the track arrays need expanding by the PlaylistManager. The playlist then arrives
     * later by broadcast instead of being built in onCreate, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * The local playlist. It is replaced by PlaylistManager broadcasts and can be swapped for the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * When set, the next service connection or adapter refresh starts track 0. It is cleared after
     * use and in onCreate.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch.
     * Whichever of onServiceConnected or refreshPlaylistAdapter runs first with both a playlist
     * and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private int toolbarColor;

    private ActiveTask cacheService;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat toggles replace the visible
     * text instead of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored before anything is
        // changed.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the track current in the local playlist, then reads the row item from the adapter.
     * Only when an item exists and the service reference is set does it give the service this
     * playlist and send a play intent carrying the index. Without a service reference, the only
     * effect is the changed current index.
     */
    private void playTrack(int trackIndex) {
        // Get the selected item
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The track index travels in the intent, so startIndex is zeroed and auto-resume
                // is turned off to keep the service from starting elsewhere on its own.
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached view makes updatePlayerUi treat the title as stale and
                // replace it with the service's now-playing text.
                trackTitleView = null;
                // audioService can still be set after onServiceDisconnected has cleared
                // playerBound. Binding again lets onServiceConnected refresh the UI when it
                // reconnects.
                if (!playerBound) {
                    playerBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is added only for an existing item, so the track info flow always has an
                // item to fetch.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry also needs telephony, matching the check setRingtoneFromTrack
                // makes later.
                if (isTelephonyAvailable()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * From API 23, changing system sounds needs the user-granted write-settings access that
     * Settings.System.canWrite reports. Earlier levels grant it through the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Treats a missing TelephonyManager as available. Only PHONE_TYPE_NONE, meaning the device has
     * no phone radio, reports false.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephanyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean available = true;
        if (telephanyManager != null) {
            available = telephanyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return available;
    }

    /**
     * First gate of the ringtone flow when write-settings access is missing. It records the
     * request, asks the user, and on confirmation opens the system screen with request code 50.
     * onActivityResult then continues with requestRingtonePermission. Any other button or a cancel
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Remember our request
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        // Show confirm dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open Settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.selratia.sada_najran"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // The request type is 1 for ringtone, 2 for notification sound and 3 for alarm sound
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        // Remember our request
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        // Get current status
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This is true after an earlier denial without "don't ask again", so an explanation
            // dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show UI to ask for permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult's cases 1 to 3 map straight back to
                                // ringtone, notification and alarm.
                                ActivityCompat.requestPermissions(Audio542341.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                // We'll get called with onRequestPermissionsResult from here
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Already have permission
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished on the spot, so nothing is left pending.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both permission flows pass a click listener that checks for BUTTON_POSITIVE and a cancel
     * listener. Any outcome other than confirming clears the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancel)
                .a()
                .show();
    }

    // Build "now playing" text for sharing
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        // A non-empty title leads the text. Without one, only the URI is used, and with neither,
        // the format string gets an empty argument.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            nowPlaying = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            String extras = "";
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            boolean hasExtras = hasAlbum || hasArtist || hasYear;
            // Present extras are joined in album, artist, year order. For example, album "A" with
            // year "2001" gives "Song (A, 2001)", artist "B" alone gives "Song (B)", and all three
            // give "Song (A, B, 2001)".
            if (hasExtras) {
                extras = " (";
                if (hasAlbum) {
                    extras += album;
                    if (hasArtist) {
                        extras += ", " + artist;
                    }
                    if (hasYear) {
                        extras += ", " + year;
                    }
                } else if (hasArtist) {
                    extras += artist;
                    if (hasYear) {
                        extras += ", " + year;
                    }
                } else if (hasYear) {
                    extras += year;
                }
                extras += ")";
                nowPlaying += extras;
            }
            // Remote items also get their URI after a space, so the shared text points to the
            // source. A local asset adds nothing here.
            if (audioItem.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlaying = audioItem.uri;
        }
        // The result always goes through the listening_to format string, even when nowPlaying is
        // empty.
        String text = getString(R.string.listening_to, nowPlaying);
        return text;
    }

    // Handle context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context menu item carries the track index as its item id
        final int trackIndex = item.getItemId();
        // Context items are added with the track index as their item id and the action as their
        // group id. Groups 1 to 4 and 6 come from onCreateContextMenu, while groups 11 to 19
        // are handled here without being added in that method.
        if (trackIndex != -1) {
            // Handle the item
            switch (item.getGroupId()) {
                // Cases 1 to 3 pass the write-settings gate first. requestRingtonePermission then
                // handles storage permission and finally sets the sound.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Builds a plain-text ACTION_SEND intent from the row's item. A missing
                    // playlist or item gives a toast instead, and no chooser is launched.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // Falls back to the app's own label when the item yields no text.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Show progress dialog
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only cacheable items that are not live streams can be downloaded. For
                        // anything else the case breaks and still returns true.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next().
                            // PendingIntent matching ignores extras, so a shared code with an
                            // equal intent would reuse an older PendingIntent and its old track
                            // index.
                            final int requestCode = RequestCodes.next();
                            final Playlist listToPlay = playlist;
                            final String title = audioItem.title;
                            final Intent intent = new Intent("com.selratia.sada_najran.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);

                            // Playlist to play on completion
                            if (listToPlay != null) {
                                intent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", listToPlay.id);
                            }

                            // Playlist id and filename for AudioService to load playlist
                            intent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX", Audio542341_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.selratia.sada_najran.extra.TITLE", title);
                            }

                            PendingIntent autoPlayIntent;
                            // The load intent names the same playlist JSON file that
                            // startPlaylistLoad and savePlaylist use.
                            final Intent loadIntent = Audio542341_PlaylistManager.createLoadIntent(this, "Audio542341_playlist.json");
                            intent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            // A missing PendingIntent ends the action with a toast. The item still
                            // counts as consumed, so true is returned.
                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service, with the play
                            // intent riding along as the AUTOPLAY_INTENT extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", true);
                                // Intent to play the track once it's downloaded
                                serviceIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                // Start the service
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Queues a download with no autoplay, using the same cacheable and non-stream
                    // checks as group 11.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueue(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling works only through a bound cache service. There is no intent
                    // fallback, so without a binding nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track exactly like a row tap.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop (group 17) act only when the service holds this playlist and
                    // the chosen row is its current track. Otherwise they do nothing.
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Restart from zero. The current track is also sought to 0 in the player. In
                    // both branches the stored cache progress for the URI is reset when the cache
                    // service is bound, and the rows are redrawn so progress indicators update.
                    if (audioService != null && playlist != null) {
                        boolean invalidate = false;
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            invalidate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            invalidate = true;
                        }
                        if (invalidate) {
                            // Notify list view
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the downloaded copy, directly when the cache service is bound,
                    // otherwise through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownloaded(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Pass to parent
                    return super.onContextItemSelected(item);
            }
            // Handled groups return true so the parent does not also act on the item.
            return true;
        }

        // Fall back
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542341_activity_title);

        // The stub is swapped for the music_controls layout. With NO_ID, the inflated root keeps
        // the id from its own layout file.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The fields are still null on first creation. Helper methods later repeat the same lazy
        // findViewById pattern.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once. A value kept from earlier is not replaced.
        if (appIndex == -1) {
            appIndex = AppLabels.getLabelId(this);
        }

        // Becomes true when a track info dialog was showing or a fetch was pending. The playlist
        // load below then gets a max age of 0 instead of the 24-hour one.
        boolean traceEnabled = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            traceEnabled = showingTrackInfo;
            // The saved-state keys, including "LastBad7Html", must match those written in
            // onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                traceEnabled = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back also resets statusText, so updatePlayerUi can tell a
            // real title from the placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Keep track of playlist update state
        needsPlaylistRefresh = false;

        // Set up backing playlist
        if (!Audio542341_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment stores the expandable flag and tests it in one step.
            if ((playlistExpandable = Playlist.isExpandable(this, R.array.Audio542341_track_types, R.array.Audio542341_track_files))) {
                refreshEnabled = true;
                boolean maybeExpand = !showingTrackInfo && !traceEnabled;
                // Example: with no dialog and no pending fetch, maybeExpand is true and maxAge is
                // 86,400,000 ms (24 hours). Otherwise 0 is sent as MAX_AGE_MILLISECS.
                long maxAge = maybeExpand ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Build playlist and expand list
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio542341/playlist_983675_841869_542341";
                // A non-expandable list is built synchronously from the resource arrays, with the
                // stored shuffle and repeat modes, and shown at once.
                final Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio542341_track_files, R.array.Audio542341_track_titles, R.array.Audio542341_track_descriptions, R.array.Audio542341_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A manager operation is already running and its broadcast will bring the playlist.
            // After recreation the flags came from the saved bundle, so they are computed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542341_track_types, R.array.Audio542341_track_files);
                refreshEnabled = playlistExpandable;
            }
            // While expanding, the indicator is requested. If the menu does not exist yet,
            // showRefreshIndicator only records the request in refreshVisible.
            if (Audio542341_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad view
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Get current display rotation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to read the color from the toolbar theme.
        applyThemeColors(-1);
    }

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
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on close stops a recreated activity from
                                // reopening the dialog.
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
            case DIALOG_PROGRESS_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task is cancelled and forgotten, and the dialog is removed so the
                        // next request builds a fresh one.
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the no-title placeholder instead of a blank
                    // line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field has a heading, a divider line and a text view. All three are
                // shown together when the value is non-empty and hidden together otherwise, so no
                // empty section remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the dialog
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the description.
                            // An immediate scrollTo would be clamped to 0 against the unmeasured
                            // content.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_PROGRESS_ID) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams get station status from MetadataFetchTask unless their URL matches
                // lastBadHtml. In that case the info is shown right away with an empty status.
                if (audioItem.type.isLiveStream()) {
                    if (isNotLastBadUrl(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        MetadataFetchTask statusTask = new MetadataFetchTask(new Audio542341_MetadataLoadCallback(this, audioItem));
                        currentTrackTask = statusTask;
                        statusTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The empty result makes fillStreamTrackInfo take its no-status branch: the
                    // title alone and a blank status block.
                    showStreamTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoCallback listener = new Audio542341_TrackInfoReadyCallback(this, audioItem);
                // Assets are read from the APK through a file descriptor. Any other item goes to
                // RemoteInfoTask with its URI.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener, new Audio542341_UnableToGetTrackInfoRunnable(this));
                    currentTrackTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "audio" with uri "a.mp3" opens "audio/a.mp3". A null or
                        // empty folder opens the uri as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing asset or one stored compressed.
                        // The catch then shows the item without metadata.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTrackTask = null;
                        this.pendingTrackItem = null;
                        if (uiHandler != null) {
                            // Show the track info without metadata
                            uiHandler.post(new Audio542341_EmptyTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask metadataTask = new RemoteInfoTask(listener, new Audio542341_UnableToGetTrackInfoRunnable(this));
                currentTrackTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch. Removal is posted so it happens
            // after the dialog finishes showing, not during its preparation.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS_ID);
                    }
                });
            }
        }
    }

    /**
     * A null URL returns false, which sends a stream to the empty-status display.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Fill the track info fields for a stream from its status
    private void fillStreamTrackInfo(AudioItem audioItem, DownloadResult status) {
        // With a real status, the title becomes the item title, two line separators and the
        // current song, e.g. "Station" then "Song X". The status text lists online or offline
        // (nonzero status means online), current and unique listeners, peak, maximum and bitrate,
        // one per line. Artist, album and year are set empty so onPrepareDialog hides those
        // sections.
        String shoutcastText;
        if (status != null && status != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = status.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + status.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(status.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * May be called from a fetch callback off the UI thread. The task references are cleared at
     * once, and all dialog work is posted: remove the progress dialog, fill the fields, reset the
     * scroll, mark the info as showing, then show dialog 2.
     */
    void showStreamTrackInfo(final AudioItem audioItem, final DownloadResult status) {
        currentTrackTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);
                    fillStreamTrackInfo(audioItem, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    /** Clears the finished fetch before the track info fields are refilled. */
    void destroyTrackInfoDialog() {
        currentTrackTask = null;
        pendingTrackItem = null;
    }

    /** The refilled track info opens scrolled to its top. */
    void makeTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Nothing to build ahead: showDialog(2) creates the dialog through onCreateDialog. */
    void createTrackInfoDialog() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (!refreshEnabled) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies an indicator request that arrived before the menu existed.
            if (refreshVisible) {
                showRefreshIndicator();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Re-expand the playlist
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";

                // Get "now playing" text
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }

                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat choices count as handled only when a local playlist exists. Otherwise
                // they fall through to the parent.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the running fetch keeps its callback from posting dialog work for this
        // destroyed instance.
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The list position and player state are saved each time the screen leaves the foreground,
        // whether or not it is about to be destroyed.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio542341_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If access is now granted, the stored request moves on to the storage-permission step.
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type from requestRingtonePermission. An empty
        // grantResults array, from an interrupted request, counts as a denial. The pending values
        // are cleared after every outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void savePlaylistState() {
        // Saves the first fully visible row. When none is, NO_POSITION (-1) becomes 0. commit
        // writes synchronously, so the values are stored before the screen goes on.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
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

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Save item being used for track info dialog
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        savedState.putBoolean("NeedRefreshAction", refreshEnabled);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542341_activity_title);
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
        // The parent screen counts as reachable only when the material theme is active.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container onCreate used.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Load player preference
        streamPreference = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBinding) {
            // Bind to the audio service
            playerBinding = true;
            Intent intent = new Intent("com.selratia.sada_najran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app reach
        // it.
        if (audioServiceReceiver == null) {
            // Start listening for changes to playable state
            IntentFilter filter = new IntentFilter("com.selratia.sada_najran.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.sada_najran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                // Register to receive messages
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // Register to receive messages
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    // Handle service communication
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            playerBound = true;

            // Update the UI
            updatePlayerUi();

            // Blink the time of a paused track
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused track on this playlist starts the time blink right away, as the Paused
                // broadcast would.
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Update local playlist if we need to and the AudioService can get the current playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist in the service, set ours but no auto-play
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes the screen and the player share
                        // one current index and player state.
                        playlist = servicePlaylist;
                        // Ensure we don't autoplay
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else {
                    if (needsPlaylistRefresh) {
                        // Start playing automatically
                        int trackIndex = 0;
                        playTrack(trackIndex);
                        needsPlaylistRefresh = false;
                    }
                }
            }
            // Update play options indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            playerBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Records from the temporary file are merged into the service, which then uses this screen's
     * own cache file.
     */
    final static String TEMP_CACHE_FILE = "audio_cache.dat";
    final static String CACHE_FILE = "Audio542341_cache.dat";

    // Handle service communication
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadAndMerge(TEMP_CACHE_FILE);
            audioCacheService.setCurrentFile(CACHE_FILE);
            refreshCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick flips the current-time view. The first tick hides it, the next shows it, and so on
     * until stopTitleBlinking restores it.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Blink time view
                currentTimeView.setVisibility(titleBlinking ? View.VISIBLE : View.INVISIBLE);
                titleBlinking = !titleBlinking;
            }
        }
    });

    // Updates the seek bar and time every second while playing
    private Runnable updateProgressTask = new Runnable() {

        // Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
        // itself on pause or stop. A position of -1 is passed to setProgress, which clamps it to
        // 0, and the time shows "0:00".
        @Override
        public void run() {
            if (audioService != null) {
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
                        seekBar.postDelayed(Audio542341.this.updateProgressTask, 1000L);
                    }
                }
            }
        }
    };

    private boolean titleBlinking = false;

    /**
     * Distinct from the track info dialog id 2, so onCreateDialog and onPrepareDialog can tell the
     * two apart.
     */
    private static final int DIALOG_PROGRESS_ID = 3;

    // Update play/pause button visibility from active state
    private void updatePlayPauseButtons(boolean playing) {
        // Only one button is visible at a time. Pause shows only while playing and the service is
        // on this playlist.
        final boolean active = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is set even when the view is missing, so the text is still saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns the seek bar and the current time to zero without touching the total time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Has two outcomes. When the service is on this playlist, the seek bar is enabled and filled
     * from duration and position, a seek listener is attached, and the progress loop starts if
     * playing. Otherwise every control returns to the no-track state and the rows redraw.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unknown or still the placeholder, so
                    // an error or status message already shown stays in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(updateProgressTask, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls arrive with
                        // fromUser false, so they don't echo back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Keep the local playlist in line with the one the AudioService is playing
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Carries the service's current track into a reloaded playlist when the service holds that
        // list under a different object. The service's own index is used if its item is the
        // current one. Otherwise the current item is searched for by identity, then by URI.
        // Example: the current item's URI is at index 5 of the new list, so 5 becomes current. A
        // result of -1 leaves the index unchanged. The service always receives the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, meaning the track was not found, fails isValidIndex, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Handle playlist updates
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intent actions
            String action = intent.getAction();
            boolean playlistLoaded = "com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistExpanded = "com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            if (playlistLoaded) {
                // The PlaylistManager has loaded the backing playlist
                boolean playTrack = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get playlist from PlaylistManager
                Playlist newPlaylist = Audio542341_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replace local playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Update play options indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Make sure we have a copy of the playlist locally
                    savePlaylist();
                    if (playTrack) {
                        // Pass the loaded playlist to AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The PlaylistManager can't find the backing playlist so tell it to make one
                expandPlaylist();
            }
            else if (playlistExpanded) {
                // The PlaylistManager has expanded the backing playlist
                boolean playTrack = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get playlist from PlaylistManager
                Playlist newPlaylist = Audio542341_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replace local playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Update play options indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playTrack) {
                        // Pass the expanded playlist to AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The PlaylistManager has saved the backing playlist

            } else if ("com.selratia.sada_najran.Audio542341.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A playlist operation or service has experienced an error
                String statusValue = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the extra holds a name that is not a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Update shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the shuffle icon and tints it with the secondary color. SHUFFLE keeps
        // the current icon and tints it primary.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleOnToast) {
        // The service list is captured before any change. Both lists get the new mode, but the
        // service list is shuffled separately only when it is a different object from the local
        // one, so a shared list is shuffled once. The mode is then persisted, and the toast shows
        // only for non-empty text.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isIdentical(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Show toast notification
        if (shuffleOnToast != null && shuffleOnToast.length() > 0) {
            showToast(shuffleOnToast);
        }
    }

    // Update repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF gets
        // the secondary tint and the other two the primary.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatToast) {
        // The service receives the mode through its setter, the local playlist through its field,
        // and the preferences under REPEAT_MODE, so later getRepeatMode calls agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Show toast notification
        if (repeatToast != null && repeatToast.length() > 0) {
            showToast(repeatToast);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win and default to OFF when unset, so the playlist and service fallbacks run
        // only without preferences. A stored name that is not a RepeatMode constant makes valueOf
        // throw.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatModeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode: the stored PLAYLIST_MODE comes first with a
        // SEQUENTIAL default, then the local playlist, then the service.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String shuffleModeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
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

    private void startPlaylistLoad(long maxAge) {
        // Ask the PlaylistManager to load the saved backing playlist
        final Intent intent = new Intent("com.selratia.sada_najran.Audio542341.PlaylistManager.action.LOAD", null, this, Audio542341_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542341_playlist.json");
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Reconciles the rows' cache records in the background (CacheSyncTask). */
    private void refreshCacheStates() {
        // cancel(true) interrupts the old task, and its loop also stops on isCancelled, so a stale
        // pass does not overwrite the new one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the playlist and services from this activity, not from execute
        // parameters.
        cacheTask.audioActivity = this;
        cacheTask.execute();
    }

    private void refreshPlaylistAdapter() {
        // Creates or rebinds the adapter, reconciles cache states, and scrolls to the saved list
        // position. With a playlist and a service present, it then consumes a pending autoplay
        // track, or starts track 0 when a refresh is pending.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create a new adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542341);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        if (audioCacheService != null) {
            refreshCacheStates();
        }

        // Restore the position in the list
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so a track starts when the service is stopped, or when it
            // is paused on a different playlist. Example: autoPlayTrack 2 with the service paused
            // on this same playlist plays nothing, yet 2 is still consumed.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!needsPlaylistRefresh) {
            return;
        }
        else {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                int trackIndex = 0;
                playTrack(trackIndex);
            }
        }
        needsPlaylistRefresh = false;
    }

    /**
     * The playlist passes to the manager through its static setCurrentPlaylist before the SAVE
     * intent starts the service, and is written to the same JSON file that loading reads.
     */
    private void savePlaylist() {
        // Save a copy of the backing playlist
        final Intent intent = new Intent("com.selratia.sada_najran.Audio542341.PlaylistManager.action.SAVE", null, this, Audio542341_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542341_playlist.json");
        Audio542341_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the id, modes and owner, and stores it in the manager. The
     * track resource ids go as extras, and the expanded list is saved afterwards. The result comes
     * back as PLAYLIST_EXPANDED or ERROR, both of which clear the refresh indicator.
     */
    private void expandPlaylist() {
        // Start the PlaylistManager to create a backing playlist
        Intent intent = new Intent("com.selratia.sada_najran.Audio542341.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542341_PlaylistManager.class);
        // Use a Playlist.PlaylistExpander to build a Playlist and cache the parameters
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio542341/playlist_983675_841869_542341";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio542341_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542341_track_files);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542341_track_titles);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542341_track_descriptions);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542341_track_types);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542341_playlist.json");
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Launch the PlaylistManager service
        startService(intent);

        // Show refresh indicator
        showRefreshIndicator();
    }

    private void stopTitleBlinking() {
        // The blinker can stop while the time is hidden, so the view is made visible again
        // afterwards.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshIndicator() {
        // Without the menu item, remember to show it once the menu is created
        boolean animationDelayed = refreshMenuItem != null;
        if (!animationDelayed) {
            refreshVisible = true;
            return;
        }
        android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
        // Cleared once applied, so onCreateOptionsMenu does not apply it a second time.
        refreshVisible = false;
    }

    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        // Also drops any deferred request, so a later menu creation does not show a stale
        // indicator.
        refreshVisible = false;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // The cache service maps the URI to a file path, and only an existing file counts. Without
        // a cache service, or with an empty name, the answer is false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Bring the cached state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Playlist, Integer, Boolean> {

        /**
         * Must be set before execute, since doInBackground and onPostExecute read the playlist,
         * services and list through it.
         */
        Audio542341 audioActivity;

        @Override
        protected final Boolean doInBackground(Playlist... params) {
            Playlist currentPlaylist = audioActivity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioActivity.audioCacheService != null) {
                boolean enableAnyCache = NetworkState.canUseCache();
                boolean enableStreamCache = NetworkState.isDownloadAllowed();
                if (audioActivity.audioService != null) {
                    boolean matchingPlaylist = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when the service is on
                    // another playlist, so isSameAs can run without a null check.
                    AudioItem currentItem = matchingPlaylist ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = audioActivity.playlist.size();
                    changed = false;
                    for (int k = 0; k < size && !isCancelled(); k++) {
                        AudioItem audioItem = audioActivity.playlist.getItem(k);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        boolean matchingItem = audioItem.isSameAs(currentItem);
                        if (audioActivity.audioCacheService.isContained(fromUri)) {
                            CacheItem item = audioActivity.audioCacheService.getItem(fromUri);
                            // Example: a pinned item whose file was deleted gets
                            // setComplete(false) and changed becomes true. With caching allowed
                            // and the file present, it is left as it is.
                            if (item.pinned) {
                                // The cached file is gone or caching is off
                                if (!(enableAnyCache && audioActivity.isCachedFileAvailable(fromUri))) {
                                    audioActivity.audioCacheService.setComplete(fromUri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enableAnyCache && audioActivity.isCachedFileAvailable(fromUri)) {
                                    audioActivity.audioCacheService.setComplete(fromUri, true);
                                } else {
                                    audioActivity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState changeState = item.state;
                            // QUEUED items go back into the download queue when downloads are
                            // allowed and the item can still be cached.
                            if (enableStreamCache && changeState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    audioActivity.audioCacheService.enqueue(audioItem.uri);
                                }
                            } else if ((changeState == CacheItem.CacheState.PLAYING || changeState == CacheItem.CacheState.STREAMING)
                                    && (!matchingPlaylist || !matchingItem)) {
                                // The item is marked as playing but isn't the current track
                                audioActivity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's row shows STREAMING or PLAYING while playing and
                        // PAUSED when paused. A stopped or preparing player leaves the record
                        // untouched.
                        if (matchingPlaylist && matchingItem) {
                            CacheItem.CacheState changeState;
                            if (audioActivity.audioService.isPlaying()) {
                                if (audioActivity.audioService.isStreaming()) {
                                    changeState = CacheItem.CacheState.STREAMING;
                                } else {
                                    changeState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioActivity.audioService.isPaused()) {
                                    continue;
                                }
                                changeState = CacheItem.CacheState.PAUSED;
                            }
                            audioActivity.audioCacheService.setState(fromUri, changeState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player service, only the pinned and downloaded records are
                    // reconciled, and no playing states are touched.
                    final int size = audioActivity.playlist.size();
                    changed = false;
                    for (int k = 0; k < size && !isCancelled(); k++) {
                        AudioItem audioItem = audioActivity.playlist.getItem(k);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        if (audioActivity.audioCacheService.isContained(fromUri)) {
                            CacheItem item = audioActivity.audioCacheService.getItem(fromUri);
                            if (item.pinned) {
                                if (enableAnyCache && audioActivity.isCachedFileAvailable(fromUri)) {
                                    continue;
                                }
                                audioActivity.audioCacheService.setComplete(fromUri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (enableAnyCache && audioActivity.isCachedFileAvailable(fromUri)) {
                                    audioActivity.audioCacheService.setComplete(fromUri, true);
                                } else {
                                    audioActivity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows redraw only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed && audioActivity.recyclerView != null) {
                // Notify list view
                final RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio542341_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the backing playlist
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            // playerBinding is cleared too, so the next onStart binds again.
            playerBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intent actions
            String action = intent.getAction();

            // We must ignore any intents that aren't for this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            boolean playerStateChanged = "com.selratia.sada_najran.broadcast.STATE_CHANGED".equals(action);
            boolean playPositionChanged = "com.selratia.sada_najran.broadcast.POSITION_CHANGED".equals(action);
            boolean nowPlayingTextChanged = "com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
            boolean trackChanged = "com.selratia.sada_najran.broadcast.TRACK_CHANGED".equals(action);
            boolean playerError = "com.selratia.sada_najran.broadcast.ERROR".equals(action);

            // AudioService state intents
            if (playerStateChanged) {
                String stateValue = intent.getStringExtra("com.selratia.sada_najran.extra.STATE");
                intent.getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState constant name, or valueOf throws.
                switch (AudioService.PlayerState.valueOf(stateValue)) {
                    case Preparing:
                        // Show simple text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlinking();
                        // A stopped player blanks a real title but leaves the no_track placeholder
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Notify list view
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (playPositionChanged) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.selratia.sada_najran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if (nowPlayingTextChanged) {
                String nowPlayingText = intent.getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Preserve stopped state in app if it's set
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (trackChanged) {
                // Nothing to do
            } else if (playerError) {
                String errorText = intent.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    // Start audio service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A local playlist with no current track passes its own current index rather
                    // than 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Simulate the previous button on AudioService
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Simulate the next button on AudioService
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, and the toast text names the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Set shuffle on if it's off
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Set shuffle off if it's on
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles through three states: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // and ALL_TRACKS back to OFF.
                switch (repeatMode) {
                    case OFF:
                        // Repeat current song if repeat is off
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Repeat all songs if repeating current song
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Repeat is off if repeating all songs
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing. Otherwise the single stored Toast gets the new
        // text, so rapid calls replace each other.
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
     * Starting value for both color fields until applyThemeColors sets them.
     */
    private static final int PRIMARY_COLOR_NOT_FOUND = -536870913;

    private int primaryColor = PRIMARY_COLOR_NOT_FOUND;
    private int secondaryColor = PRIMARY_COLOR_NOT_FOUND;

    /**
     * The parameter shadows the field. Given -1, the primary color comes from the toolbar theme,
     * and if that theme attribute resolves to 0, the field keeps its previous value. The secondary
     * color starts equal to the primary and is replaced by the theme's secondary when the toolbar
     * theme exists. The transport controls, title and times get the primary tint, and the shuffle
     * and repeat indicators the secondary.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 means no color was given, so get it from the toolbar theme
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        // Example: with no toolbar theme, both colors end up equal, so the indicators look the
        // same as the other controls.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(this.primaryColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
