/*
 * Shows one audio playlist with a transport bar and per-row context menus, and turns user actions
 * into calls and intents for a bound AudioService and AudioCacheService. onStart binds both
 * services and registers local receivers for player, ringtone and playlist-manager broadcasts;
 * onStop saves, unbinds and unregisters them. The playlist is either built at once from resource
 * arrays or loaded and expanded in the background by Audio542337_PlaylistManager, whose broadcasts
 * replace the playlist field and push it to the player. Shuffle and repeat modes persist in shared
 * preferences and are re-applied to each arriving playlist. Track info goes from a progress dialog
 * through a background loader to showTrackInfo and then a second dialog.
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

public class Audio542337 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether this
     * activity carries the "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread; showTrackInfo and onPrepareDialog use it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitleText, kept even when no title view exists. It is saved
     * across recreation and compared with the no_track string to decide whether a newer title may
     * replace it.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable says the track resources need the playlist manager. In that
     * case the playlist is loaded or expanded in the background, and onStop and onRestart save or
     * reload it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needsRefresh = false;
    /**
     * Set when a refresh spin is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the spin once it finds the item, and the flag survives recreation
     * through instance state.
     */
    private boolean progressWhenReady = false;
    /**
     * The refresh menu item, or null before the menu is created or when it has no refresh item;
     * both spin methods check it.
     */
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean retainedInstance;
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Auto-play requests wait here until both a playlist and a service exist. autoPlayTrack is a
     * row from the launch intent (-1 for none) and autoPlayPending asks for row 0;
     * refreshPlaylistAdapter or playerConnection, whichever finds both, consumes and clears them.
     */
    private boolean autoPlayPending = false;
    private int autoPlayTrack = -1;
    /**
     * String resource of the app label, -1 until onCreate resolves it through AppLabels; share
     * text falls back to this label.
     */
    int appNameResId = -1;
    /**
     * Action code (1 to 3) and playlist row held across the write-settings screen and the storage
     * permission dialogs. -1 in both means nothing is pending, and every outcome resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Used both as requestPermissions codes and as the action switch in ensureStoragePermission,
     * so each one maps to one RingtoneManager sound type.
     */
    private static final int WRITE_EXT_STORAGE_FOR_RINGTONE = 1;
    private static final int WRITE_EXT_STORAGE_FOR_NOTIFICATION = 2;
    private static final int WRITE_EXT_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQ = 50;
    /**
     * Managed dialog ids: 3 is the progress dialog shown while track info loads, and 2 is the
     * dialog that then shows the result.
     */
    private static final int EXTENDED_METADATA_DIALOG_INFO = 2;
    private static final int EXTENDED_METADATA_DIALOG = 3;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Both are replaced in applyThemeColor: defaultColor tints the buttons, texts and active mode
     * indicators, and tintColor tints the inactive indicators.
     */
    private int defaultColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between the player connection's callbacks. serviceBindRequested blocks
     * a second bindService while a bind is pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These gate the context menu entries and their handlers; shareMenuVisible decides whether the
     * toolbar share item stays.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True while the track info result dialog is up; saved across recreation and reset by that
     * dialog's listeners.
     */
    boolean trackInfoShowing;
    /**
     * Visibility that the next blinker tick gives the current-time text; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Item whose info is being fetched. It is set before showDialog(EXTENDED_METADATA_DIALOG)
     * because onPrepareDialog reads it to start the loader, and it is saved across recreation so
     * that load restarts.
     */
    AudioItem trackInfoItem;
    /**
     * Texts shown in the info dialog; empty or null fields hide their rows in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Saved scroll offset of the info dialog's description, restored after layout by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running background load, if any. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared when results arrive.
     */
    TrackInfoLoader trackInfoLoader;

    // Uri of a stream whose track info is not fetched again.
    volatile String lastBadHtml;

    /**
     * Preference keys for the two modes; the stored values are enum constant names.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Playlist shown in the list. Playlist-manager broadcasts replace it, and it may be swapped
     * for the service's own instance when the player connects, so playlists are compared with
     * isSamePlaylist rather than by reference.
     */
    private Playlist playlist;
    private ActiveTask serviceCallback;
    /**
     * True between the cache connection's connect and disconnect callbacks, and cleared after
     * unbinding in onStop.
     */
    private boolean cacheBound;
    /**
     * At most one reconciliation runs at a time: refreshCacheStates cancels the old task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Null until playerConnection connects, and null again after onDestroy; most transport and
     * menu actions do nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Null until cacheConnection connects; while it is null, cache actions reach the service
     * through startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * Non-null only between onStart and onStop, which also guard against registering a receiver
     * twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One reused Toast, so a new mode message replaces the one already shown.
     */
    private Toast toast = null;
    /**
     * Views are found lazily and cached; onStop drops titleView and seekBar so the next start
     * looks them up again.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Builds the share text: the item's title, then whichever of artist, album and year exist in
     * parentheses, then the URI for remote items, all wrapped in the listening_to string. Example:
     * title "Song", artist "A", no album, year "2001" and remote URI "u" give "Song (A, 2001) u".
     * With no title, only the URI is used, without parentheses. A null item gives the format with
     * an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item == null)
            return getString(R.string.listening_to, text);
        String title = item.title;
        if (title == null || title.length() <= 0) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
                text = item.uri;
            return getString(R.string.listening_to, text);
        }
        text = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // Parentheses appear only when at least one of the three parts is present, and the parts
        // are joined with ", " in artist, album, year order.
        if (haveArtist || haveAlbum || haveYear) {
            text = text + " (";
            if (haveArtist) {
                text = text + artist;
                if (haveAlbum)
                    text = text + ", " + album;
                if (haveYear)
                    text = text + ", " + year;
            } else if (haveAlbum) {
                text = text + album;
                if (haveYear)
                    text = text + ", " + year;
            } else if (haveYear) {
                text = text + year;
            }
            text = text + ")";
        }
        // Remote items also carry their URI, separated by a space.
        if (item.isRemote()) {
            if (text.length() > 0)
                text = text + " ";
            text = text + item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onItemClick(int position) {
        // Called from the playlist adapter when a track is selected.
        if (position < 0)
            return;
        // playTrackAt moves the playlist's current index, then starts playback only when the
        // adapter has an item there and the service is bound.
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The action code goes in the group id and the row in the item id; onContextItemSelected
     * decodes both. Track info (6) is offered only when the row has an item. Ringtone (1) also
     * needs a phone service, while notification (2), alarm (3) and share (4) need only their
     * flags.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Called from the playlist adapter to show the context menu for the specified position.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542337_activity_title);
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
        // Resource array of the parent activity class names.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under the "material" theme.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the system write-settings screen. The grant is read by calling canWriteSettings
     * again, not from resultCode. When it is granted and an action is pending, the storage
     * permission step follows; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQ) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Always passed on, so other request codes reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop need a bound service;
     * previous and next fall back to moving the local playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();

        // Hands this playlist to the service and resumes at the playlist's current index, or at 0
        // without a playlist; the service plays the track index extra.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    playIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    playIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", 0);
                }
                playIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves and plays. Otherwise only
            // the local current index moves and the rows redraw, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the playlist position as their item id and the action as their group
        // id; see onCreateContextMenu. An id of -1 is not a playlist row.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        // Every known group counts as handled even when its checks let nothing happen; only
        // unknown groups reach the superclass.
        boolean handled = true;
        int itemId = item.getGroupId();
        switch (itemId) {
            // Sound actions take up to two permission steps. First comes the write-settings grant
            // (API 23 and up) through requestWriteSettingsPermission and onActivityResult. Then
            // comes the storage permission through ensureStoragePermission, which ends in
            // setAsSound.
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(WRITE_EXT_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXT_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;

            case 2:
                // Notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(WRITE_EXT_STORAGE_FOR_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXT_STORAGE_FOR_NOTIFICATION, position);
                    }
                }
                break;

            case 3:
                // Alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(WRITE_EXT_STORAGE_FOR_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXT_STORAGE_FOR_ALARM, position);
                    }
                }
                break;

            case 4:
                // Share
                if (shareMenuEnabled) {
                    // Shares the row's text through a plain-text ACTION_SEND intent; a missing
                    // item or playlist shows a toast instead.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String nowPlaying = buildNowPlayingText(trackItem);
                            if (nowPlaying.length() == 0) {
                                // Listening to %1s
                                nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appNameResId));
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
                        break;
                    }
                }
                break;

            // Order matters: trackInfoItem must be set before showDialog, because the progress
            // dialog's onPrepareDialog reads it to choose and start a loader.
            case 6:
                // Track Info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(EXTENDED_METADATA_DIALOG);
                    }
                }
                break;

            // Downloads the row and plays it afterwards. The play intent carries a PendingIntent
            // that reloads the saved playlist file, and it is wrapped in a PendingIntent that the
            // cache service fires when the download is done. Live streams and items that are not
            // cacheable are skipped.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // PendingIntent matching ignores extras, so a distinct request code from
                        // RequestCodes keeps this row's play intent from matching an earlier one;
                        // with flags 0, an existing match would keep its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;

                        Intent playIntent = new Intent("com.selratia.sada_najran.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX", Audio542337_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selratia.sada_najran.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio542337_PlaylistManager.createLoadIntent(this, "Audio542337_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                        // With a bound cache service the download is queued directly; otherwise
                        // the same URI, auto-play flag and PendingIntent travel in a DOWNLOAD
                        // intent.
                        pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the download only: AUTOPLAY is false and no PendingIntent is passed, so
            // nothing plays when it completes.
            case 12:
                // Download without playing
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueue(currentItem.uri);
                        } else {
                            Intent downloadIntent2 = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent2.putExtra("com.selratia.sada_najran.extra.FROM_URI", currentItem.uri);
                            downloadIntent2.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", false);
                            startService(downloadIntent2);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item3 = playlist.getItem(position);
                    if (item3 != null) {
                        audioCacheService.cancelDownload(item3.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // "Play"
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Acts only on the row the service is playing from this same playlist; for any other
            // row the choice is ignored.
            case 16:
                // Pause
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))
                    break;
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;

            case 17:
                // Stop
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))
                    break;
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;

            // For the row now playing, playback seeks to 0 and the cached progress resets. For
            // other rows only the cached progress resets, which needs the cache service. Rows
            // redraw only when something changed.
            case 18:
                // Back to the beginning
                if (audioService == null || playlist == null)
                    break;
                boolean update = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    update = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    update = true;
                }
                if (update) {
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null)
                        adapter2.notifyDataSetChanged();
                }
                break;

            // Deletes the cached copy of the row's URI, either directly or through a DELETE intent
            // when the cache service is not bound.
            case 19:
                // Delete the local copy
                if (playlist != null) {
                    AudioItem item4 = playlist.getItem(position);
                    if (item4 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item4.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", item4.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;

        }
        return handled;
    }

    // Receiver for SetRingtoneService broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.sada_najran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receiver for cache service broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receiver for AudioService broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
         * TRACK_CHANGED and ERROR.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // started from another playlist leaves these controls alone.
            if (!isPlayingCurrentPlaylist()) {
                return;
            } else if ("com.selratia.sada_najran.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selratia.sada_najran.extra.STATE");
                intent.getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState constant name; Enum.valueOf throws on any
                // other string or on null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: show its title, swap to the pause button, and reset
                    // the seek bar and time to zero.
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

                    // Resets position and buttons, and clears the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    // updatePlaybackUi reloads duration, position and title, and restarts the
                    // once-a-second progress ticker.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // The play button returns and the current time starts blinking until a later
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                // Rows redraw after every state change so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.selratia.sada_najran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selratia.sada_najran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.selratia.sada_najran.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitleText(errorText);
            }
        }
    }

    // Receiver for PlaylistManager broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR
         * broadcasts; SAVED has no branch here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // autoPlay stays true only when the service is bound and holds either no playlist or
            // this same one; in that case the new playlist is handed to it again below.
            boolean autoPlay = true;
            String action = intent.getAction();
            // Trace of the check below: a bound service with a null playlist keeps autoPlay true,
            // and a bound service with another screen's playlist sets it false, so that playback
            // is not replaced.
            if ("com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded from disk, restore saved modes and playlist state.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    autoPlay = false;
                // Preserve repeat and shuffle modes set by the user from the menu (or otherwise).
                Playlist.RepeatMode repeat = getRepeatMode();
                // The modes are read before the swap. Both getters read the preference file first,
                // so the user's last chosen modes override those stored in the loaded file.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio542337_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist keeps the service's current track in the new list and
                    // hands the list over; refreshPlaylistAdapter then shows it and may start a
                    // pending auto-play.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the playlist back so the file carries the restored modes.
                    savePlaylist();
                    // By the check above, autoPlay true implies a bound service, so audioService
                    // is non-null here.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused player of this playlist gets its blinking time back.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load produced no playlist, so the playlist is expanded from the track
                // resources instead.
                expandPlaylist();
            } else if ("com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded. Merge the current modes with the updated playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    autoPlay = false;

                // Same merge as for a loaded playlist, but without savePlaylist here, because
                // expandPlaylist asks the manager to save after expanding.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio542337_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spin that expandPlaylist started, whether or not a playlist came back.
                stopRefreshSpin();
            } else if ("com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus. Only an expanding error changes the
                // UI, by ending the spin.
                String statusString = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records the action and row, then takes one of three paths. If storage permission is already
     * granted, setAsSound runs at once and the pending values clear. Otherwise the system request
     * starts, after an explanation dialog when Android says one should be shown, and
     * onRequestPermissionsResult finishes the job. Unknown codes only clear the pending values.
     */
    private void ensureStoragePermission(int requestCode, int playlistIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The permission has not been granted, but should we request it?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a UI explaining why the permission is needed. Display the system permission request when the user is ready.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode because the click comes later;
                                        // declining or any other button clears both pending
                                        // values.
                                        ActivityCompat.requestPermissions(Audio542337.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        // Callback result is handled in onRequestPermissionsResult
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // Callback result is handled in onRequestPermissionsResult
            }
        } else {
            // The permission exists. Process the request code.
            switch (requestCode) {
                case WRITE_EXT_STORAGE_FOR_RINGTONE:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXT_STORAGE_FOR_NOTIFICATION:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXT_STORAGE_FOR_ALARM:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks SetRingtoneService to set the track at the given index as the given sound type.
    private void setAsSound(int playlistIndex, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the row is a valid
        // index with an item, the item is not a live stream, and a ringtone is set only on a
        // device with a phone service; each failure shows its own toast. "mounted" is the value of
        // Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type; its result comes back as a RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selratia.sada_najran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, and onPrepareDialog
     * fills them before each showing. Removing the progress dialog after each use makes the next
     * request build a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case EXTENDED_METADATA_DIALOG_INFO: {
                // Kept in a field so onPrepareDialog can fill its rows and onSaveInstanceState can
                // read the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both listeners here only mark the result dialog as closed.
                return new AlertDialog.Builder(this).a(R.string.track_info_dialog_title)
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                trackInfoShowing = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .a();
            }
            // Cancelling while a load runs stops the loader, forgets the item and removes the
            // dialog; without a loader, cancelling changes nothing here.
            case EXTENDED_METADATA_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(EXTENDED_METADATA_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist: through the
     * playlist manager when it is expandable, or at once from resource arrays. Services and
     * receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart, which runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542337_activity_title);
        ViewStub music_controls = findViewById(R.id.music_controls);
        if (music_controls != null) {
            // Inflates the controls layout into the stub; NO_ID lets the inflated root keep its
            // own id instead of taking the stub's.
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(View.NO_ID);
            View inflated = music_controls.inflate();
            if (inflated == null)
                music_controls.setVisibility(View.GONE);
        }

        // All transport buttons share this activity as their listener; onClick tells them apart by
        // id.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The adapter is set later, by refreshPlaylistAdapter, once a playlist exists.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set is kept.
        if (appNameResId == -1)
            appNameResId = AppLabels.getLabelId(this);

        boolean trackInfoLoading = false;
        // Restores the track-info texts and flags, the title and the refresh state. A surviving
        // trackInfoItem means a load was in progress, so it counts as loading.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoLoading = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_EXTENDED);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ANIMATION);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play row, so recreating the activity after rotation
        // does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // If a load from an earlier instance is still running, its result arrives by broadcast, so
        // no second load starts; only the expandable flag and the spin are restored.
        if (!Audio542337_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542337_track_types, R.array.Audio542337_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The load accepts a saved file up to 86,400,000 ms (24 hours) old, or 0 while a
                // track info dialog was showing or loading before recreation.
                long maxAge = (trackInfoShowing || trackInfoLoading) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable resources are built into a playlist right away, using the same id
                // that expandPlaylist uses and the modes from preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio542337/playlist_983675_841869_542337";
                expander = expander.addTracks(Audio542337.this, R.array.Audio542337_track_files, R.array.Audio542337_track_titles, R.array.Audio542337_track_descriptions, R.array.Audio542337_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh launch the refresh flag follows the expandable check; after recreation
            // the saved values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542337_track_types, R.array.Audio542337_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio542337_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 means no palette tint yet, so the colors come from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * The share item is shown as an action when visible. The refresh item stays only when
     * needsRefresh is set, and a spin requested before the item existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);
            if (shareMenuVisible) {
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
            if (needsRefresh) {
                refreshItem = menu.findItem(R.id.refresh);
                if (progressWhenReady) {
                    startRefreshSpin();
                }
            } else {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }
            return super.onCreateOptionsMenu(inflater, menu, false);
        }
    }

    /**
     * Ads requested after a delay also fill the content ad slot.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any track info load before the activity goes away. The service reference is dropped
     * here; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Mode items update the playlist, service, icon and preferences without a toast, because they
     * pass no message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // Shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items need a playlist; without one they pass on to the superclass.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves the scroll position and playlist state first, then re-expands in the
            // background; the spin ends on EXPANDED or on an expanding error.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text, adding the URI for a remote current item.
            // Otherwise it uses the playlist's current item, and finally just the app label.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // Listening to %1s
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the first fully visible row and the playback state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Fills the result dialog from the trackInfo fields, or starts the load for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Artist, album, year, stream details and description each show their heading, line and
        // text only when non-empty. After showTrackInfo, artist, album and year are empty strings,
        // so those rows are hidden.
        if (id == EXTENDED_METADATA_DIALOG_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows track_has_no_title.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    // Without a description text view the method stops here, which skips the
                    // scroll restore.
                    if (textView == null)
                        return;
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog lays out, when the content
                        // height is known.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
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
        } else if (id == EXTENDED_METADATA_DIALOG) {
            // Chooses a loader by item kind. Live streams fetch stream metadata unless their URI
            // equals lastBadHtml, which shows the info without extended data. Assets open their
            // file descriptor, and remote files use RemoteInfoTask. Each loader reports through a
            // callback that leads to the info dialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Download the metadata outside the UI thread.
                    if (isDifferentHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask mMetadataTask = new MetadataFetchTask(new Audio542337_MetadataLoadCallback(this, item));
                        trackInfoLoader = mMetadataTask;
                        mMetadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback downloadResultHandler = new Audio542337_TrackInfoReadyCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask mMetadataTask = new AssetInfoTask(downloadResultHandler, new Audio542337_UnableToGetTrackInfoRunnable(this));
                        trackInfoLoader = mMetadataTask;

                        try {
                            String path = item.uri;
                            // Asset paths sit under the playlist folder when one is set: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            mMetadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio542337_EmptyTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    } else {
                        RemoteInfoTask mMetadataTask = new RemoteInfoTask(downloadResultHandler, new Audio542337_UnableToGetTrackInfoRunnable(this));
                        trackInfoLoader = mMetadataTask;
                        mMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item there is nothing to load, so the progress dialog is removed on a
                // later main-thread turn, after this method returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(EXTENDED_METADATA_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes; an unlisted repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int submenuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item2 = submenu.findItem(submenuId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int submenuId;
                switch (mode) {
                    case OFF:
                        submenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        submenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item2 = submenu.findItem(submenuId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes an action started in ensureStoragePermission, using the stored row. An empty grant
     * array, as after a cancelled request, or a denial does nothing. The pending values clear in
     * every case, unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXT_STORAGE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_EXT_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_EXT_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // The request code wasn't affiliated with a result.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists refresh on return. EXPANDED status re-expands from resources,
     * SAVED reloads the file with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio542337_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * Marks the instance as retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate restores. The description scroll offset is read from the live
     * dialog only while it is showing; otherwise no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_EXTENDED, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ANIMATION, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player (with a START intent) and the cache service, and registers the three
     * receivers, each only if that is not done already. The service references arrive later, in
     * the connection callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.selratia.sada_najran.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver registers only when absent, so repeated starts do not register it twice.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.selratia.sada_najran.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.selratia.sada_najran.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.selratia.sada_najran.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.selratia.sada_najran.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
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
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Before the player connects, this shows the idle state; playerConnection runs it again
        // once connected.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is running, cancels the cache
     * task, unbinds, unregisters, and drops the cached views and the spin. Resetting
     * serviceBindRequested lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio542337_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * A vibrantColor of -1 leaves the controls background unchanged. tintColor goes to
     * applyThemeColor, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int tintColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout music_controls = findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout for this screen; the findViewById calls in onCreate depend on it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cached item states with the playlist and the player in the background.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Brings the cache record of every row in line with the files on disk, the network state
         * and the player. This field must be set before execute, as refreshCacheStates does, and
         * the loop checks isCancelled between rows.
         */
        Audio542337 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // isWifi holds canUseCache and hasConnectivity holds isDownloadAllowed; the names
                // are local only.
                boolean isWifi = NetworkState.canUseCache();
                boolean hasConnectivity = NetworkState.isDownloadAllowed();
                boolean updatePlayer;
                AudioItem currentItem;
                String uri;
                CacheItem item;
                AudioItem currentPlayerItem;
                CacheItem.CacheState cacheState;
                // With the player bound, rows are also matched to what the player is doing;
                // without it, only pinned and downloaded records are checked.
                if (activity.audioService != null) {
                    // updatePlayer is true only when the player holds this same playlist;
                    // otherwise currentItem is AudioItem.empty() and the player block below is
                    // skipped for every row.
                    updatePlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = updatePlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        currentPlayerItem = activity.playlist.getItem(i);
                        if (currentPlayerItem != null) {
                            uri = currentPlayerItem.uri;
                            boolean sameTrack = currentPlayerItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isContained(uri)) {
                                item = activity.audioCacheService.getItem(uri);
                                // Pinned records are marked incomplete when the cache may not be
                                // used or the file is gone. An unpinned DOWNLOADED record becomes
                                // complete when the cache is usable and the file is present;
                                // otherwise its state goes to NONE.
                                if (item.pinned) {
                                    if ((!isWifi) || (!activity.isCachedFile(uri))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCachedFile(uri)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                cacheState = item.state;
                                // Queued rows are queued again when downloads are allowed, but
                                // only for cacheable items that are not live.
                                if (hasConnectivity && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean downloadable = currentPlayerItem.isCacheable();
                                    if (downloadable && !currentPlayerItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueue(currentPlayerItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING for a row the
                                    // player is not on is set to STOPPED.
                                    if (!updatePlayer || !sameTrack) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's own row gets STREAMING or PLAYING while it plays, and
                            // PAUSED while paused.
                            if (updatePlayer && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, pinned rows with a usable file are skipped, other pinned
                    // rows become incomplete, and DOWNLOADED rows are settled as above. continue
                    // skips rows that change nothing, so changed stays false for them.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        currentPlayerItem = activity.playlist.getItem(i);
                        if (currentPlayerItem != null) {
                            uri = currentPlayerItem.uri;
                            if (activity.audioCacheService.isContained(uri)) {
                                item = activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    if (isWifi && activity.isCachedFile(uri)) {
                                        continue;
                                    } else {
                                        activity.audioCacheService.setComplete(uri, false);
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWifi && activity.isCachedFile(uri)) {
                                            activity.audioCacheService.setComplete(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the task is raw-typed; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list redraws only when a record changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressTicker = new Runnable() {
        // Reschedules itself every 1000 ms while the player is playing. It stops when playback
        // stops, when the service is gone, or when onStop drops seekBar. A position of -1 shows
        // 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the current-time text between visible and invisible; stopBlinking makes
        // it visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * On connect, the cache service merges the shared cache file and switches its state file to
     * this screen's file, then a reconciliation pass runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder mBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) (mBinder.serviceRef.get());
            cacheBound = true;
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            audioCacheService.setCurrentFile(STATE_FILENAME);
            refreshCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceCallback = null;
        }
    };

    // Connect so the UI can communicate directly to the Audio Service rather than through broadcasts
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect: refresh the controls, resume blinking when paused, then settle which
        // playlist both sides use and run any deferred auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) (serviceBinder.serviceRef.get());
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is this same one replaces ours, so both share
                // one object; an empty or missing one receives ours. A non-empty playlist from
                // another screen is left alone, so its playback continues.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Defer playing the auto-play track until the audio service is connected.
                if (autoPlayTrack >= 0) {
                    // An auto-play row from the launch intent takes priority over autoPlayPending,
                    // which plays row 0; both flags clear once used.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn after every connect, with the modes taken from
            // preferences.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            updateShuffleIcon(shuffle);
            Playlist.RepeatMode repeat = getRepeatMode();
            updateRepeatIcon(repeat);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Returns the mode to be used, preferring the app's globally set shuffle mode if one exists.
    private Playlist.ShuffleMode getShuffleMode() {
        // Whenever the preference file is available, the stored name wins, with SEQUENTIAL when
        // none was saved; the playlist and service fallbacks apply only when getPlayerPrefs
        // returns null. A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode newMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            newMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (newMode == null) {
            if (playlist != null)
                newMode = playlist.shuffleMode;
            else if (audioService != null)
                newMode = audioService.getShuffleMode();
            else
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return newMode;
    }

    // Returns the saved repeat mode, falling back to the playlist's or the service's.
    private Playlist.RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode, with OFF as the default; an unknown stored name throws.
        Playlist.RepeatMode newMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            newMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (newMode == null) {
            if (playlist != null)
                newMode = playlist.repeatMode;
            else if (audioService != null)
                newMode = audioService.getRepeatMode();
            else
                newMode = Playlist.RepeatMode.OFF;
        }
        return newMode;
    }

    /**
     * Saves to this activity's own preferences the first fully visible row (0 when there is none),
     * plus the playlist's player state and current index. Nothing is saved before the layout
     * manager exists, and commit writes synchronously.
     */
    private void savePlaybackState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, index);
                    if (playlist != null) {
                        // Status
                        editor.putString("playerState", playlist.playerState.name());
                        // Current track index
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service holds the same
     * playlist by isSamePlaylist; most UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Asks first, then opens the system write-settings page for this package; the answer returns
     * in onActivityResult with WRITE_SETTINGS_PERMISSION_REQ. Declining or cancelling clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistIndex;
        // Show a UI explaining why the permission is needed. Display the system permission request when the user is ready.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selratia.sada_najran"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQ);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * When both buttons are found, exactly one of them is visible: pause only when playing is true
     * and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean canPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml, which skips the stream metadata
     * fetch.
     */
    private boolean isDifferentHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon, stores the name in
     * preferences, and shows the message when there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String logMessage) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (logMessage != null && logMessage.length() > 0) {
            showToast(logMessage);
        }
    }

    /**
     * The same click listener goes to two builder calls; the callers' listeners act on
     * BUTTON_POSITIVE and treat any other button as a refusal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .b(message)
                .a(onClickListener)
                .b(onClickListener)
                .a(onCancelListener)
                .a();
        dialog.show();
    }

    /**
     * OFF draws the plain repeat icon in tintColor. ONE_TRACK draws the repeat-one icon and
     * ALL_TRACKS the plain icon, and both end in defaultColor through the final filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = defaultColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling reorders the local playlist. The service playlist also gets the mode, and it is
     * reshuffled only when there is no local playlist or when isIdentical reports that it differs
     * from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String logMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSameOrder = (playlist != null) ? servicePlaylist.isIdentical(playlist) : false;
                if (!isSameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }
        if (logMessage != null && logMessage.length() > 0) {
            showToast(logMessage);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses tintColor; SHUFFLE keeps the drawable and uses
     * defaultColor, so the color alone marks the mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = defaultColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * An empty or null message shows nothing; one Toast is reused and its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Create or reuse existing toast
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
     * Before API 23 there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony service also
     * counts as true.
     */
    private boolean hasPhoneService() {
        boolean has = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    /**
     * A tint of -1 takes defaultColor from the toolbar theme's primary color, leaving it unchanged
     * when no theme resolves; any other value is used directly. tintColor is the theme's secondary
     * color, falling back to defaultColor. Both colors are then painted onto the controls and
     * texts.
     */
    private void applyThemeColor(int tint) {
        if (tint == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            defaultColor = tint;
        }
        tintColor = defaultColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), defaultColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(defaultColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(defaultColor);
        }
    }

    /**
     * A named preference file, so the modes do not depend on this activity's getPreferences file;
     * the savePlaybackState values live in that other file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.selratia.sada_najran.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Re-finds the seek bar, then either shows the idle state (no service, or another playlist) or
     * loads duration, position and title from the service. It starts the ticker while playing and
     * installs the seek listener.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int total = audioService.getDuration();
                seekBar.setMax(total);
                // The service's text replaces the title only when no title view is cached, no text
                // is set, or the text is no_track, so a newer broadcast text is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    progress = 0;
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                total = audioService.getDuration();
                if (total != -1) {
                    setTotalTimeText(TimeFormatter.format(total));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only when the service plays this playlist; programmatic
            // setProgress calls pass fromUser false.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (!fromUser || audioService == null)
                        return;
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Needs the current-time view to be found already; afterwards the time is visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // Starts playing the track at the given index of the current playlist.
    private void playTrackAt(int playlistIndex) {
        // The index moves even when nothing can play, so the row still becomes current.
        if (playlist != null)
            playlist.setCurrentIndex(playlistIndex);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(playlistIndex);
        // Playback needs both an adapter item at that index and a bound service; the service gets
        // this playlist before the play intent.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", playlistIndex);
            startService(playIntent);

            // Clearing titleView lets the next updatePlaybackUi set the service's title. If the
            // service is not bound, binding with the play intent leads to the connection callback,
            // which refreshes the UI.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used on this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored with the instance.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Gives the current playlist to the adapter and starts any pending auto-play track.
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as click and context-menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio542337.this, this, Audio542337.this, playlist, R.layout.audio_list_row_audio542337));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Cache records are reconciled for the new list when the cache service is bound.
        if (audioCacheService != null) {
            refreshCacheStates();
        }
        // Scrolls to the row saved by savePlaybackState, 0 by default.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
        // A pending auto-play starts here only when the service is stopped, or paused on another
        // playlist; either way the request is consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Operator precedence makes this isStopped() || (isPaused() && !sameService), so a
                // paused service still on this same playlist does not start the auto-play track.
                if (audioService.isStopped() || audioService.isPaused() && !sameService) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameService) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Brings the service's playlist up to date with the given playlist, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Pushes newPlaylist to the service while keeping the service's current track. Callers
        // pass the playlist field, so playlist and newPlaylist are one object. A matching service
        // list needs no index work, and a service list from another playlist ends the method.
        // Otherwise the current index is found again, by item and then by URI, and set when valid.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the cache
     * path for it.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    // Asks the playlist manager to expand the playlist from the track resources and save it.
    private void expandPlaylist() {
        // The manager's current playlist is set first, with id, modes and owner. The manager then
        // expands the four resource arrays, saves to the JSON file and broadcasts EXPANDED, while
        // the refresh spin runs.
        Intent intent = new Intent("com.selratia.sada_najran.Audio542337.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542337_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio542337/playlist_983675_841869_542337";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio542337_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542337_track_files);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542337_track_titles);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542337_track_descriptions);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542337_track_types);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542337_playlist.json");
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    // Displays an animation that shows that an update is working in the background.
    private void startRefreshSpin() {
        // Schedule a progress animation for the refresh menu item when the action bar is created.
        if (refreshItem != null) {
            MenuItemCompat.b(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared even without a menu item, so a later menu creation does not
     * start a spin.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.a(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Callable from loader callbacks: it clears the loader and item at once and posts the dialog
     * change to the main thread. Stream results build a title of the item title, two line breaks
     * and the song title (the item title alone when the song title is empty), plus five status
     * lines. Online or offline follows whether status is non-zero.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(EXTENDED_METADATA_DIALOG);
                    // A null or empty result shows only the item's title and description.
                    if (result != null && result != DownloadResult.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // No extended metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(EXTENDED_METADATA_DIALOG_INFO);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /** Clears the finished track info load before the fields are refilled. */
    void cancelLoadTrackInfoTask() {
        trackInfoLoader = null;
        trackInfoItem = null;
    }

    /** The refilled track info opens scrolled to its top. */
    void updateActionBar() {
        trackInfoScrollY = 0;
    }

    /** This screen shows no notification controls: nothing to refresh. */
    void showNotificationAudioControls() {
    }

    /** Reconciles the rows' cache records in the background (CacheSyncTask). */
    private void refreshCacheStates() {
        // cancel asks the running task to stop; its loop checks isCancelled, and onPostExecute
        // skips a cancelled result.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, and the SAVE intent names the
     * file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542337.PlaylistManager.action.SAVE", null, this, Audio542337_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542337_playlist.json");
        Audio542337_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager for the saved JSON file no older than maxAgeMillis; the result comes back
     * as a manager broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542337.PlaylistManager.action.LOAD", null, this, Audio542337_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542337_playlist.json");
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Bundle keys for the track-info state saved in onSaveInstanceState and read in onCreate.
     */
    public static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    public static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    public static final String STATE_LAST_BAD_HTML = "LastBad7Html";

    public static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String STATE_TRACK_INFO_EXTENDED = "TrackInfoShoutcast";
    public static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Keys in this activity's own preferences, written by savePlaybackState.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";

    /**
     * Intent extra read in onCreate.
     */
    public static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Instance-state keys; AUTO_PLAY_TRACK is instead an intent extra holding the row to play on
     * launch.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_ANIMATION = "StartProgressWhenActionReady";

    /**
     * cacheConnection merges the first file into the cache service and sets the second as its
     * current file.
     */
    private final static String CACHE_FILENAME = "audio_cache.dat";
    private final static String STATE_FILENAME = "Audio542337_cache.dat";
}
