/*
 * Shows one playlist of audio tracks and drives two bound services from it: a playback service
 * that plays tracks and a cache service that records and downloads them. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of this. The
 * playback receiver keeps the seek bar, time labels, title and play/pause buttons in step with the
 * service. The playlist-manager receiver swaps in a playlist that a separate manager service has
 * loaded from a JSON file or rebuilt from resource arrays. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both the local playlist and the service's playlist.
 * Context-menu choices lead to ringtone setting (behind the write-settings and storage
 * permissions), sharing, downloads and a track-info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import java.util.Map;

/**
 * The activity is itself the click listener for the player buttons and, through PlaylistAdapter,
 * the row click and row context-menu listener: refreshPlaylistView passes this for all three
 * listener arguments.
 */
public class Audio542334 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Handles the playback service's broadcasts. Every branch is inside isPlayingThisPlaylist, so
     * events from a service that holds some other playlist leave this screen unchanged. Registered
     * in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlayerState state;
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.selratia.sada_najran.broadcast.STATE_CHANGED".equals(action)) {
                    // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException for a name that is not a PlayerState constant, so
                    // the sender must always include a valid constant name.
                    String extra = intent.getStringExtra("com.selratia.sada_najran.extra.STATE");
                    intent.getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                    state = AudioService.PlayerState.valueOf(extra);
                    switch (state) {
                        // Preparing: the title comes straight from the service, and progress
                        // resets to 0:00 before the new track reports any position. The buttons
                        // are set to the playing layout already.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            hideBlinkText();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast that arrives
                            // after a restart may find the field empty. It is looked up again here
                            // before the reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            hideBlinkText();
                            // The title is cleared only when it is not the "no track" string, so
                            // that placeholder stays visible after a stop. Example: with "Song"
                            // showing, a stop blanks the title; with the placeholder showing, it
                            // stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // updatePlayerUi reads the duration and position from the service and
                            // starts the one-second progressRunnable. It must run before the
                            // buttons are set.
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            hideBlinkText();
                            break;
                        case Paused:
                            // Paused: the pause button is hidden and the current time starts
                            // blinking through the Blinker until a Playing, Preparing or Stopped
                            // event stops it.
                            updatePlayPauseButtons(false);
                            showBlinkText();
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws every row so the per-row state shown by the adapter
                    // follows the service. recyclerView is set in onCreate and is not checked for
                    // null here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selratia.sada_najran.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED carries the new position in the SEEK_POSITION extra
                    // (default 0). It moves the bar and the time label and skips both while the
                    // seek bar is not looked up.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.selratia.sada_najran.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the "no track" placeholder. When the
                    // service is stopped and a real title is showing, the title is blanked
                    // instead. Example: service Stopped, title "Song", text "Other" gives "".
                    // Service Playing gives "Other".
                    String text = intent.getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitleText(text);
                } else if ("com.selratia.sada_najran.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.selratia.sada_najran.broadcast.ERROR".equals(action)) {
                    // An error broadcast puts its message where the title is, and statusText keeps
                    // it. A broadcast without a message leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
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
     * Receives the outcome broadcasts of SetRingtoneService, started from setAsRingtone. Both the
     * success and the error action leave the screen as it is.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no-op
            } else if ("com.selratia.sada_najran.SetRingtoneService.ERROR".equals(action)) {
                // no-op
            }
        }
    }

    /**
     * Handles the broadcasts of Audio542334_PlaylistManager. The playlist itself is handed over
     * through the manager's static getLoadedPlaylist rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED: serviceUsesThisPlaylist is computed before playlist is replaced, so it
            // compares the service with the playlist this screen held until now.
            if ("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or already plays this one.
                boolean serviceUsesThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat and shuffle modes come from preferences, not from the loaded file, so
                // the user's current choices override whatever was saved with the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This is a static handoff. When the manager has nothing loaded, the whole branch
                // is skipped and the screen keeps its old playlist.
                Playlist savedPlaylist = Audio542334_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points to the new object here. Inside syncServicePlaylist
                    // the matches check therefore compares the service's playlist with the loaded
                    // one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // Writes the playlist back with the modes merged in. savePlaylist also hands
                    // the same object to the manager's static slot.
                    savePlaylist();
                    // Only when the service had no playlist, or had this one, does it take the
                    // loaded object. A service playing another screen's playlist is left alone.
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // updatePlayerUi stops the blink when the service is on another playlist, so
                    // the paused blink is started again once the state is known.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        showBlinkText();
                    }
                }
            } else if ("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays through the manager's EXPAND action.
                expandPlaylist();
            } else if ("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED does the same as LOADED without calling savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. It hides the
                // refresh progress even when no playlist was handed over.
                boolean serviceUsesThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio542334_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no-op
            } else if ("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is turned into a PlaylistStatus with valueOf, which throws on a
                // name that is not a constant. A missing extra is ignored.
                String status = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error ends the refresh progress shown by
                        // expandPlaylist. Loading and saving errors leave the screen unchanged.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-URL records with the files on disk and with the live
     * playback state, off the main thread. doInBackground returns TRUE when any record was
     * changed, and onPostExecute then redraws the rows. activity must be set before execute;
     * refreshCacheStates does this.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio542334 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // The local copy is only used for the null check. The loops below read
            // activity.playlist again each time.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both policy flags are read once per pass. cacheAllowed decides whether cached
                // files count, and dataAllowed decides whether queued downloads are started again.
                boolean cacheAllowed = NetworkState.canUseCache();
                boolean dataAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Rows are matched against the service's current item only when the service
                    // holds this same playlist. Otherwise they are compared with
                    // AudioItem.empty().
                    boolean sameServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem servicePlaying = sameServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every row, so a pass cancelled by
                    // refreshCacheStates or onStop stops between rows rather than running to the
                    // end.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.uri;
                            boolean matchesServiceItem = track.isSameAs(servicePlaying);
                            if (activity.audioCacheService.isContained(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // A pinned record whose file is missing, or whose cache use is not
                                // allowed by cacheAllowed, is marked incomplete. A pinned record
                                // with its file present is left unchanged.
                                if (item.pinned) {
                                    if (!(cacheAllowed && activity.hasCachedFile(url))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not pinned is confirmed complete
                                    // when its file exists and caching is allowed. Otherwise it is
                                    // reset to NONE. changed is set in both cases.
                                    if (cacheAllowed && activity.hasCachedFile(url)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Reads the state captured in item before the setComplete and
                                // setState calls above, so a reset made in this pass is not seen
                                // until the next one.
                                CacheItem.CacheState state = item.state;
                                // QUEUED records are queued again only while downloads are
                                // allowed, and only for cacheable tracks that are not live
                                // streams.
                                if (dataAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.enqueue(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameServicePlaylist || !matchesServiceItem)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    // Example: track 2 left at PLAYING while the service moved to
                                    // track 3 becomes STOPPED.
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This runs
                            // even when isContained was false for that URL. A stopped service
                            // leaves the record unchanged.
                            if (sameServicePlaylist && matchesServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run. No play state is
                    // written, and queued records are not started again.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isContained(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.pinned) {
                                    if (!(cacheAllowed && activity.hasCachedFile(url))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.hasCachedFile(url)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag is returned as a Boolean because the raw AsyncTask signature passes Object
            // to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass or a pass that changed nothing does not redraw. The recycler view
            // is checked because this runs after the task finishes, on the main thread.
            if (!isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Used only by isParentReachable to test the "material" theme.
     */
    private static AndromoActivity.ThemeChecker navHelper = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    /**
     * Copy of the last text given to setTrackTitleText. It survives onStop clearing
     * trackTitleView, is saved in the instance state, and is compared with the "no track" string
     * to decide whether a title may be replaced.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one reconciliation pass runs: refreshCacheStates cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) should be shown. It is cleared by the dialog's
     * button and cancel listeners and saved so a recreated screen can show it again.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info text. onSaveInstanceState reads it from the view, and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields are filled by showTrackInfo and read by onPrepareDialog for dialog 2.
     * An empty or null field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched for dialog 3. It is saved as a parcelable so that
     * a recreated screen can fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for track info. It is cancelled by the progress dialog's cancel listener
     * and by onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with a stream URL in isTrackInfoChanged to decide whether live metadata is fetched.
     * It is only restored from and saved to the instance state here.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for a track. A title gets its non-empty artist, album and year
     * appended in parentheses, separated by commas. Remote items also get their URI. Without a
     * title only the URI is used. The result is always formatted through R.string.listening_to,
     * even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title;
        String withDetails;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String nowPlayingText = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With only an album "B" the result is "Song (B)". With none of the three the
                // title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    withDetails = title + " (";
                    if (hasArtist) {
                        withDetails += artist;
                        if (hasAlbum) {
                            withDetails += (", " + album);
                        }
                        if (hasYear) {
                            withDetails += (", " + year);
                        }
                    } else if (hasAlbum) {
                        withDetails += album;
                        if (hasYear) {
                            withDetails += (", " + year);
                        }
                    } else if (hasYear) {
                        withDetails += year;
                    }
                    title = withDetails + ")";
                }
                // Remote items carry their address in the text. Example: "Song (A)" with URI u
                // becomes "Song (A) u". Local items use only the title.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    nowPlayingText = title + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                // Without a title the URI alone is used. When that is also empty, an empty string
                // goes into the format.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * -1 until onCreate stores the value from AppLabels.getLabelId. The share actions later pass
     * it to AppLabels.getLabel for the fallback text.
     */
    int accentColor;
    /**
     * Ringtone request waiting for a permission: the context-menu group (1 to 3) and the track
     * position. Both are -1 when nothing is pending, and every path of the permission flow resets
     * them.
     */
    private int pendingRequestCode;
    private int pendingRequestSlot;
    private Playlist playlist;
    /**
     * True when the track resource arrays need expanding through the playlist manager. It then
     * enables the refresh action, the load on restart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate. When true, onServiceConnected or refreshPlaylistView would start
     * track 0, and both clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null when the menu is not built yet or has no refresh item,
     * and the refresh progress helpers check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Refresh progress was requested while refreshMenuItem was still null. onCreateOptionsMenu
     * applies it once the item exists, and it is saved in the instance state.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item, which is only wanted for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    private ActiveTask activeTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    /**
     * One Toast is reused by showToast, so a new message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast toast;
    /**
     * Tint for the active player controls. inactiveColor tints the shuffle and repeat indicators
     * when they are off. Both start at a fixed value until applyThemeColors sets them.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is set in onServiceConnected. bindRequested stops onStart from binding a second
     * time while a bind is still waiting for its connection. onStop clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;
    private AudioService audioService;

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only up to
     * the given age in milliseconds. The outcome comes back to PlaylistManagerReceiver as LOADED
     * or NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.selratia.sada_najran.Audio542334.PlaylistManager.action.LOAD", null,
                this, Audio542334_PlaylistManager.class);
        intent.putExtra(
                "com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542334_playlist.json");
        intent.putExtra(
                "com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Current phase of the blink: the Blinker's runnable flips it each time it runs.
     */
    private boolean textVisible;
    /**
     * Created in the constructor, so a no-argument Handler is tied to the constructing thread's
     * Looper. It is used to post dialog work from track-info callbacks.
     */
    private final Handler handler;
    private Blinker blinkHelper;
    private Runnable progressRunnable;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection serviceConnection;
    private boolean cacheBound;
    /**
     * Bound cache service, or null before cacheConnection connects. The context menu falls back to
     * sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;

    /**
     * Sets the defaults and builds the service connections, the blink runnable and the progress
     * runnable. They capture the activity through Audio542334.this and share its fields.
     */
    public Audio542334() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestSlot = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = true;
        this.showShareAction = true;
        this.textVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrackIndex = -1;
        // On connection the service is taken from the binder's serviceRef. Everything after that
        // checks for a null service.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio542334.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio542334.this.serviceBound = true;
                // The player UI is updated first, so the buttons and times are right before any
                // playlist handover or autoplay below.
                Audio542334.this.updatePlayerUi();
                if (Audio542334.this.audioService != null && Audio542334.this.isPlayingThisPlaylist() &&
                        Audio542334.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio542334.this.showBlinkText();
                }
                // If the service already holds a non-empty playlist with the same identity, this
                // screen adopts the service's instance, so both share one current index and state.
                // If the service has no tracks, it is given this screen's playlist instead.
                if (Audio542334.this.playlist != null && Audio542334.this.audioService != null) {
                    Playlist servicePlaylist = Audio542334.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // A service playing a different playlist is not touched here. Autoplay
                        // below still calls playTrack, which replaces the service's playlist with
                        // this one.
                        if (Audio542334.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio542334.this.playlist = servicePlaylist;
                            Audio542334.this.audioService.startIndex = 0;
                            // setAutoResume(false) here and in playTrack keeps the service from
                            // playing on its own; playback starts only through playTrack below.
                            Audio542334.this.audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio542334.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio542334.this.audioService.setPlaylist(Audio542334.this.playlist);
                        Audio542334.this.audioService.startIndex = 0;
                        Audio542334.this.audioService.setAutoResume(false);
                    }
                    // An index from the launching intent wins over autoPlayPending, and both are
                    // cleared so autoplay happens at most once per launch. Example: AutoPlayTrack
                    // 4 plays row 4 and leaves autoPlayTrackIndex at -1.
                    if (Audio542334.this.autoPlayTrackIndex >= 0) {
                        Audio542334.this.playTrack(Audio542334.this.autoPlayTrackIndex);
                        Audio542334.this.autoPlayTrackIndex = -1;
                        Audio542334.this.autoPlayPending = false;
                    } else if (Audio542334.this.autoPlayPending) {
                        Audio542334.this.playTrack(0);
                        Audio542334.this.autoPlayPending = false;
                    }
                }
                Audio542334.this.updateIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared. audioService keeps its reference until
                // onDestroy.
                Audio542334.this.serviceBound = false;
            }
        };
        // On connecting, the cache service first merges the shared audio_cache.dat and then
        // switches to this screen's own file. The reconciliation pass then runs against the merged
        // records.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio542334.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio542334.this.cacheBound = true;
                Audio542334.this.audioCacheService.loadAndMerge("audio_cache.dat");
                Audio542334.this.audioCacheService.setCurrentFile("Audio542334_cache.dat");
                Audio542334.this.refreshCacheStates();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio542334.this.cacheBound = false;
                Audio542334.this.activeTask = null;
            }
        };
        // Each tick of the Blinker flips the current-time label between VISIBLE (0) and INVISIBLE
        // (4). INVISIBLE keeps the label's space, so the layout does not shift while it blinks.
        this.blinkHelper = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio542334.this.currentTimeView != null) {
                    int visibility;
                    TextView currentTimeView = Audio542334.this.currentTimeView;
                    if (Audio542334.this.textVisible) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }
                    currentTimeView.setVisibility(visibility);
                    Audio542334.this.textVisible = !Audio542334.this.textVisible;
                }
            }
        });
        // Copies the service position into the bar and the label, and posts itself again one
        // second later only while the service reports playing. A pause or stop therefore ends the
        // loop.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio542334.this.audioService != null) {
                    if (Audio542334.this.seekBar != null) {
                        int position = Audio542334.this.audioService.getPosition();
                        String format;
                        // A position of -1 gives the text "0:00", while -1 is still passed to
                        // setProgress.
                        if (position != -1) {
                            Audio542334.this.seekBar.setProgress(position);
                            format = TimeFormatter.format(position);
                        } else {
                            Audio542334.this.seekBar.setProgress(position);
                            format = "0:00";
                        }
                        Audio542334.this.setCurrentTimeText(format);
                        if (Audio542334.this.audioService.isPlaying()) {
                            Audio542334.this.seekBar.postDelayed(Audio542334.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542334_activity_title);
        // The controls are inflated from the stub before the buttons are looked up, because
        // findViewById cannot find them until the stub is inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 the stub does not give the inflated view a new id, so it keeps the id set in
            // the music_controls layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        // Fields already set are not looked up again. Each button is wired only when present in
        // the layout.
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
        // The recycler view must exist in audio_main: this and several other methods use it
        // without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Filled only once, while still -1.
        if (this.accentColor == -1) {
            this.accentColor = AppLabels.getLabelId(this);
        }
        boolean restoringTrackInfo;
        // A saved pendingTrackItem means a track-info fetch was running, which counts as restoring
        // track info just like a showing dialog.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title is put back at once, so the screen shows it before the service
            // connects.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreating the screen (for example on
        // rotation) does not start a track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading, this decides between an expandable playlist,
        // loaded from JSON, and a static one, built here. The 24-hour limit is 86,400,000 ms (24 ×
        // 60 × 60 × 1000). While track info is being shown or restored, 0 is passed instead.
        if (!Audio542334_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542334_track_types,
                    R.array.Audio542334_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A static playlist is built at once from the four resource arrays with the same
                // id string that expandPlaylist uses, then shown without going through the
                // manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio542334/playlist_983675_841869_542334";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio542334_track_files,
                        R.array.Audio542334_track_titles,
                        R.array.Audio542334_track_descriptions,
                        R.array.Audio542334_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, for example after recreation. Only a fresh start
            // recomputes the expandable flags, and the refresh progress is shown while the manager
            // is expanding.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio542334_track_types, R.array.Audio542334_track_files);
            }
            if (Audio542334_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys then adjust stream 3, AudioManager's music stream, while this screen is
        // in front.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows redraw, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode also shuffles and saves
                // the mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its
                // toast. Example: pressing it in ONE_TRACK selects ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6, track info: the track is stored as pending and dialog 3 is shown.
        // onPrepareDialog for dialog 3 then starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    this.pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1, 2 and 3 ask for ringtone, notification and alarm sounds. Without
            // write-settings access that is requested first, and onActivityResult continues to the
            // storage permission with the stored group and row.
            case 1:
                if (this.showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Group 4, share: the text from buildNowPlayingText is sent as a plain-text SEND
            // intent. The label-based fallback is used only if that text comes out empty.
            case 4:
                if (this.showShareOption) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppLabels.getLabel(this, this.accentColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Group 11, download and play: a PLAY intent carrying the row index, playlist id,
            // manager prefix, optional title and a pending load intent for the saved JSON is
            // wrapped in a PendingIntent. That intent goes with the download request, to the bound
            // cache service or as a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.selratia.sada_najran.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542334_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selratia.sada_najran.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio542334_PlaylistManager.createLoadIntent(this,
                                "Audio542334_playlist.json");
                        playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Group 12 queues a cacheable, non-live track for download, through the bound cache
            // service or through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueue(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case 13:
                // Group 13 cancels a download and needs the bound cache service.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service holds. Auto-resume is turned off first.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                // Group 18 rewinds. For the service's current row it seeks to 0 and clears the
                // cached progress. For any other row only the cached progress is cleared, and that
                // needs the cache service. The rows redraw only when something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Group 19 deletes the downloaded file, through the bound cache service or through
                // a DELETE intent to AudioCacheService.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteDownloaded(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // Dialog 2 shows track info in an inflated layout kept in trackInfoView. Both of its
        // listeners clear showingTrackInfo, so a recreated screen does not show it again.
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a(R.string.track_info_dialog_title).a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio542334.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio542334.this.showingTrackInfo = false;
                    }
                }).a();
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while track info is fetched.
                // Cancelling it cancels the fetch, clears the pending item and removes the dialog
                // so it is built again next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio542334.this.trackInfoTask != null) {
                            Audio542334.this.trackInfoTask.cancel(true);
                            Audio542334.this.trackInfoTask = null;
                            Audio542334.this.pendingTrackItem = null;
                            Audio542334.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Progress requested while the
        // menu did not exist yet is applied now through showRefreshAction.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track only shows a toast.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position and state, then rebuilds the playlist through
                // the manager.
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat menu items need a playlist. Without one they are left for the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String str = "";
                // While the service has a track, the share text uses its now-playing text (not the
                // "no track" placeholder), followed by the URI of a remote current item. Otherwise
                // the local current track is used, or an app-label fallback when both give
                // nothing.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, AppLabels.getLabel(this, this.accentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode yet leave handled false, so the superclass
                // also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // An unhandled item goes to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        switch (i) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the "no title" string instead of a blank
                        // line.
                        textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                    }
                    View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                    View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (findViewById != null) {
                            findViewById.setVisibility(8);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                        }
                    } else {
                        if (findViewById != null) {
                            findViewById.setVisibility(0);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(0);
                        }
                        if (textView2 != null) {
                            textView2.setText(this.trackInfoArtist);
                            textView2.setVisibility(0);
                        }
                    }
                    View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                    View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                    TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(8);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(8);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(8);
                        }
                    } else {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(0);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(0);
                        }
                        if (textView3 != null) {
                            textView3.setText(this.trackInfoAlbum);
                            textView3.setVisibility(0);
                        }
                    }
                    View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                    View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                    TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (findViewById5 != null) {
                            findViewById5.setVisibility(8);
                        }
                        if (findViewById6 != null) {
                            findViewById6.setVisibility(8);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(8);
                        }
                    } else {
                        if (findViewById5 != null) {
                            findViewById5.setVisibility(0);
                        }
                        if (findViewById6 != null) {
                            findViewById6.setVisibility(0);
                        }
                        if (textView4 != null) {
                            textView4.setText(this.trackInfoYear);
                            textView4.setVisibility(0);
                        }
                    }
                    View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (findViewById7 != null) {
                            findViewById7.setVisibility(8);
                        }
                        if (findViewById8 != null) {
                            findViewById8.setVisibility(8);
                        }
                        if (textView5 != null) {
                            textView5.setVisibility(8);
                        }
                    } else {
                        if (findViewById7 != null) {
                            findViewById7.setVisibility(0);
                        }
                        if (findViewById8 != null) {
                            findViewById8.setVisibility(0);
                        }
                        if (textView5 != null) {
                            textView5.setText(this.trackInfoShoutcast);
                            textView5.setVisibility(0);
                        }
                    }
                    View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                    View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
                    TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (findViewById9 != null) {
                            findViewById9.setVisibility(8);
                        }
                        if (findViewById10 != null) {
                            findViewById10.setVisibility(8);
                        }
                        if (textView6 != null) {
                            textView6.setVisibility(8);
                        }
                    } else {
                        if (findViewById9 != null) {
                            findViewById9.setVisibility(0);
                        }
                        if (findViewById10 != null) {
                            findViewById10.setVisibility(0);
                        }
                        if (textView6 != null) {
                            textView6.setText(this.trackInfoDescription);
                            textView6.setVisibility(0);
                            // The scroll is restored through post, so it runs after the dialog's
                            // text has been laid out, when the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio542334.this.trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    }
                }
                break;
            case 3: {
                // For dialog 3 the fetch depends on the kind of track. Live streams fetch metadata
                // unless their URL equals lastBadHtml, in which case the dialog shows with an
                // empty result. Assets are read from a file descriptor, and everything else
                // remotely.
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isTrackInfoChanged(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataLoadCallback(this, audioItem));
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, DownloadResult.empty());
                        return;
                    }
                    this.pendingTrackItem = audioItem;
                    final TrackInfoCallback infoListener = new TrackInfoReadyCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener, new UnableToGetTrackInfoRunnable(this));
                        this.trackInfoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder. Example: folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // leaves "a.mp3".
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new EmptyTrackInfoRunnable(this, audioItem));
                            }
                        }
                        return;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener, new UnableToGetTrackInfoRunnable(this));
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no pending item there is nothing to fetch. Removing dialog 3 is posted so
                // it happens after this preparation returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio542334.this.removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem findItem2 = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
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

                findItem = subMenu2.findItem(checkedId);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtone(this.pendingRequestSlot, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtone(this.pendingRequestSlot, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsRingtone(this.pendingRequestSlot, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestSlot = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus readStatus = Audio542334_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change. onPause clears the mark
        // again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.selratia.sada_najran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, 1);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters and clears
        // them, so every start and stop pair registers once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.sada_najran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selratia.sada_najran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selratia.sada_najran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selratia.sada_najran.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selratia.sada_najran.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selratia.sada_najran.Audio542334.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Runs last so the controls reflect any service that is already bound.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio542334_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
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
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        // A swatch of -1 leaves the control bar background unchanged. The accent is still applied.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Clears the fetch state and posts the dialog work to the handler. A real metadata result adds
     * the current song to the title and builds the stream section line by line. Artist, album and
     * year are blanked so their sections hide, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio542334.this.removeDialog(3);
                    String info;
                    // DownloadResult.empty() is compared by identity: only that exact object, or
                    // null, counts as no result.
                    if (result != null && result != DownloadResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Tune" give "Station", a blank
                        // line, then "Tune". An empty song title leaves just "Station".
                        Audio542334.this.trackInfoTitle = (result.getSongTitle().length() > 0) ?
                                (item.title + nl + nl + result.getSongTitle()) : item.title;
                        info = Audio542334.this.getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                Audio542334.this.getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + nl +
                                Audio542334.this.getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + nl +
                                Audio542334.this.getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + nl +
                                Audio542334.this.getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        Audio542334.this.trackInfoTitle = item.title;
                        info = "";
                    }
                    Audio542334.this.trackInfoShoutcast = info;
                    Audio542334.this.trackInfoArtist = "";
                    Audio542334.this.trackInfoAlbum = "";
                    Audio542334.this.trackInfoYear = "";
                    Audio542334.this.trackInfoDescription = item.description;
                    Audio542334.this.trackInfoScrollY = 0;
                    Audio542334.this.showingTrackInfo = true;
                    Audio542334.this.showDialog(2);
                    Audio542334.this.isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /** Clears the finished fetch before the track info fields are refilled. */
    void hideMarquees() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /** The refilled track info opens scrolled to its top. */
    void initializeMarquees() {
        this.trackInfoScrollY = 0;
    }

    /** The track info text has no marquee on this screen: there is nothing to start. */
    void showMarquees() {
    }

    /**
     * Returns false for a null URL and for the URL stored in lastBadHtml, true for any other.
     */
    private boolean isTrackInfoChanged(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the file at the cache
     * service's path for that URL exists.
     */
    private boolean hasCachedFile(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getPath(path)).exists();
    }

    // Carries the service's current track position over to a reloaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing happens. When the service has no
        // playlist, it still gets the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist already matches this screen's playlist, the index is
                // left as it is and only the state is copied. A different playlist identity
                // returns early, so the service keeps its own playlist.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used when its item is still the service's current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item and then by URI. Example: index 3 is stale and the URI is found at
                    // 5, so 5 becomes current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, is not applied.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so that the new playlist's rows can show whether it
                // is playing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /** Reconciles the rows' cache records in the background (PlaylistCacheTask). */
    private void refreshCacheStates() {
        // The previous pass is cancelled so that only the newest pass writes records and redraws.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new PlaylistCacheTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static String getEventKey() {
        // Lowercasing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener goes to two builder calls. The listeners used here tell the
        // buttons apart by their which argument.
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(onClickListener).b(onClickListener).a(onCancelListener).a().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is visible only while playing on this screen's playlist; otherwise play is.
        // Exactly one of the two is shown. Example: the service plays another playlist and playing
        // is true, so play stays visible.
        boolean audible = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (audible) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (audible) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. The single Toast gets new text each time.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * For the storage rationale dialog, the positive button requests the permission with
     * pendingRequestCode as request code, so onRequestPermissionsResult knows the group. Any other
     * button clears the pending pair.
     */
    final class StoragePermissionClickListener implements DialogInterface.OnClickListener {
        StoragePermissionClickListener() {
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio542334.this.pendingRequestCode = -1;
                    Audio542334.this.pendingRequestSlot = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio542334.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio542334.this.pendingRequestCode);
                    return;
                default:
                    Audio542334.this.pendingRequestCode = -1;
                    Audio542334.this.pendingRequestSlot = -1;
                    return;
            }
        }
    }

    /**
     * Dismissing the rationale dialog drops the pending request.
     */
    final class StoragePermissionCancelListener implements DialogInterface.OnCancelListener {
        StoragePermissionCancelListener() {
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            Audio542334.this.pendingRequestCode = -1;
            Audio542334.this.pendingRequestSlot = -1;
        }
    }

    /**
     * Stores the group and row, then either asks for the storage permission (after a rationale
     * dialog when the system calls for one) or, if already granted, sets the sound at once. Groups
     * 1, 2 and 3 become ringtone types 1, 2 and 4.
     */
    private void requestRingtonePermission(int type, int slot) {
        this.pendingRequestCode = type;
        this.pendingRequestSlot = slot;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new StoragePermissionClickListener(), new StoragePermissionCancelListener());
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            return;
        }
        switch (type) {
            case 1:
                setAsRingtone(slot, 1);
                break;
            case 2:
                setAsRingtone(slot, 2);
                break;
            case 3:
                setAsRingtone(slot, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestSlot = -1;
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50. onActivityResult handles it. Other buttons clear the pending pair.
     */
    final class WriteSettingsClickListener implements DialogInterface.OnClickListener {
        WriteSettingsClickListener() {
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio542334.this.pendingRequestCode = -1;
                    Audio542334.this.pendingRequestSlot = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.selratia.sada_najran"));
                    startActivityForResult(intent, 50);
                    return;
                default:
                    Audio542334.this.pendingRequestCode = -1;
                    Audio542334.this.pendingRequestSlot = -1;
                    return;
            }
        }
    }

    final class WriteSettingsCancelListener implements DialogInterface.OnCancelListener {
        WriteSettingsCancelListener() {
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            Audio542334.this.pendingRequestCode = -1;
            Audio542334.this.pendingRequestSlot = -1;
        }
    }

    /**
     * Stores the group and row, then asks whether to open the write-settings screen. The pair is
     * used again once onActivityResult finds access granted.
     */
    private void requestWriteSettingsPermission(int type, int slot) {
        this.pendingRequestCode = type;
        this.pendingRequestSlot = slot;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new WriteSettingsClickListener(), new WriteSettingsCancelListener());
    }

    /**
     * With -1 the active color is the toolbar theme's primary color. Otherwise the given color is
     * used. The inactive color is the theme's secondary color relative to the active one. The
     * controls get the active tint, and shuffle and repeat get the inactive tint.
     */
    private void applyThemeColors(int color) {
        int toolbarThemeResId;
        if (color == -1) {
            toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve (0), activeColor keeps its previous value.
            if (toolbarThemeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the title view is not found, so the saved state and the
        // placeholder checks still see the latest text.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Views are looked up once and cached. onStop clears only trackTitleView and seekBar.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void showBlinkText() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If access is still missing,
        // the request is dropped. Otherwise it goes on to the storage permission with the stored
        // group and row.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                this.pendingRequestCode = -1;
                this.pendingRequestSlot = -1;
            } else if (!(this.pendingRequestCode == -1 || this.pendingRequestSlot == -1)) {
                requestRingtonePermission(this.pendingRequestCode, this.pendingRequestSlot);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable depends only on whether the theme check reports
        // "material".
        return navHelper.hasTheme(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542334_activity_title);
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Takes a ringtone type (1, 2 or 4, not the menu group) and returns its display name. Any
     * other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing settings needs no runtime grant, so the check always passes.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        // Without a TelephonyManager the device is assumed to have a phone. Otherwise phone type 0
        // (PHONE_TYPE_NONE) means none.
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused. A plain
     * ringtone (type 1) also needs phone hardware. Otherwise the item, the playlist folder and the
     * type go to SetRingtoneService.
     */
    private void setAsRingtone(int selected, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(selected)) {
                    selectedItem = this.playlist.getItem(selected);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), 1).show();
                        return;
                    } else if (hasPhone() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.selratia.sada_najran.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), 1).show();
    }

    private void expandPlaylist() {
        // Seeds the manager's static slot with a playlist carrying this screen's id, source, modes
        // and owner, built without tracks. The manager then gets the four resource array ids and
        // is asked to save after expanding. The refresh progress stays until EXPANDED or
        // ERROR_EXPANDING.
        Intent intent = new Intent("com.selratia.sada_najran.Audio542334.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542334_PlaylistManager.class);
        Playlist.PlaylistExpander newPlaylistBuilder = new Playlist.PlaylistExpander(this);
        newPlaylistBuilder.playlistId = "Audio542334/playlist_983675_841869_542334";
        newPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        newPlaylistBuilder.shuffleMode = getShuffleMode();
        newPlaylistBuilder.repeatMode = getRepeatMode();
        newPlaylistBuilder.ownerClassName = getClass().getName();
        Audio542334_PlaylistManager.setLoadedPlaylist(newPlaylistBuilder.build());
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542334_track_files);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542334_track_titles);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542334_track_descriptions);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542334_track_types);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542334_playlist.json");
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. When the cache
     * service is bound it reconciles cache records. Then it scrolls to the saved first row and
     * handles autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio542334));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        if (this.audioCacheService != null) {
            refreshCacheStates();
        }
        // The list position is kept in the activity's own preferences (getPreferences), apart from
        // the mode preferences in getPrefs.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay fires only when the service is stopped, or paused on another playlist.
                // Either way the request is consumed.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // Without a pending autoplay there is nothing more to do.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding REPEAT_MODE and PLAYLIST_MODE for this screen.
        return getSharedPreferences("com.selratia.sada_najran.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf never returns null: an unknown stored name throws IllegalArgumentException.
            // A missing key defaults to OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL, and an unknown stored name throws
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // Saves the first fully visible row (-1 when none, stored as 0) along with the
            // playlist's player state and current index. commit writes the values before it
            // returns.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                // SHUFFLE only re-tints the indicator and keeps its current drawable. The other
                // modes restore the shuffle icon in the inactive color.
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain
                // repeat icon, active or inactive.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * name in preferences and shows the description as a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String descr) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (descr != null && descr.length() > 0) {
            showToast(descr);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String descr) {
        Playlist svcPlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Only the change to SHUFFLE reshuffles. Going back to SEQUENTIAL just changes the
            // mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only when isIdentical says it is not
            // the local one, so a shared playlist is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !svcPlaylist.isIdentical(this.playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (descr != null && descr.length() > 0) {
            showToast(descr);
        }
    }

    /**
     * True whenever the service holds a playlist with the same identity as this one, whether or
     * not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void showRefreshAction() {
        // When the menu item does not exist yet, progressActive stays true so that
        // onCreateOptionsMenu applies the progress later. Once applied, the flag is cleared.
        this.progressActive = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(this.refreshMenuItem);
            this.progressActive = false;
        }
    }

    private void hideRefreshAction() {
        // The flag is cleared even when there is no menu item.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on every call because onStop clears it. When the service
        // is missing or holds another playlist, the bar is disabled and the times and title are
        // reset to their placeholders.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideBlinkText();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // The maximum is set before the progress so a position past the old maximum is not cut
            // off. The service's title replaces the shown one only when there is no title view or
            // the title is the placeholder.
            if (this.audioService.hasTrack()) {
                String text;
                int pos;
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(this.audioService.getNowPlayingText());
                }
                // A position or duration of -1 shows as "0:00". Example: position 65000 is passed
                // to TimeFormatter, while -1 sets progress 0.
                pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    text = TimeFormatter.format(pos);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                pos = this.audioService.getDuration();
                if (pos != -1) {
                    text = TimeFormatter.format(pos);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);
                // The one-second progress loop starts only while the service plays.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only when the service holds this playlist.
                    // The time label follows the drag either way.
                    if (fromUser && Audio542334.this.audioService != null) {
                        if (Audio542334.this.isPlayingThisPlaylist()) {
                            Audio542334.this.audioService.seekTo(progress);
                        }
                        Audio542334.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Sets the local cursor, then plays only when the adapter has an item at that position and the
     * service is bound. The service gets this playlist with auto-resume off and a PLAY intent for
     * the index.
     */
    private void playTrack(int pos) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", pos);
            startService(intent);
            // The title view is dropped so that the next update looks it up again.
            this.trackTitleView = null;
            // Without a connection the PLAY intent is also used to bind. onServiceConnected then
            // updates the UI.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, 1);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * The current playlist is handed over through the manager's static slot before the SAVE
     * request. The manager writes it to the same JSON file that loading reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542334.PlaylistManager.action.SAVE", null, this, Audio542334_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542334_playlist.json");
        Audio542334_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops the blink and makes the label visible again. Nothing happens while the label has never
     * been looked up.
     */
    private void hideBlinkText() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(0);
        }
    }
}
