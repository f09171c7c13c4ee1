/*
 * Lists one playlist of audio tracks beside a play/pause/seek control bar, driving a bound
 * playback service (AudioService) and a bound download cache service (AudioCacheService). The
 * playlist comes either straight from resource arrays or from the Audio542332_PlaylistManager
 * service, which loads or expands it and answers with local broadcasts caught by
 * PlaylistManagerReceiver; mergePlaylist and refreshPlaylistView then hand it to the player and
 * the list view. onStart binds both services and registers three receivers, and onStop saves,
 * unbinds and unregisters, so every callback here must cope with services that are not yet bound.
 * Playback commands go out as intents through startService, while the UI follows the player
 * through the connection callback, a one-second progress poll and AudioServiceReceiver. Row
 * context menus set ringtones (through a write-settings then storage permission chain), share,
 * manage cached downloads and open a track-info dialog fed by background lookup tasks.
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

public class Audio542332 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  /**
   * Request codes for the storage permission step of setting a sound; saveWithStoragePermission
   * and onRequestPermissionsResult turn them into the sound types 1, 2 and 4 that getSoundTypeName
   * names ringtone, notification sound and alarm sound.
   */
  private static final int PERMISSION_CHANGE_RING = 1;
  private static final int PERMISSION_CHANGE_NOTIFICATION = 2;
  private static final int PERMISSION_CHANGE_ALARM = 3;
  /**
   * Ids for the legacy showDialog mechanism. Showing DIALOG_GETTING_TRACK_INFO makes
   * onPrepareDialog start a lookup task whose result later opens DIALOG_TRACK_INFO.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static boolean enabled = true;
  /**
   * One checker shared by all instances; isParentReachable asks it whether the "material" theme is
   * in use.
   */
  private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Set when playbackConnection connects and cleared in onDestroy, so nearly every method checks
   * it for null before sending commands.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private Audio542332.CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
   * onPrepareDialog after a rebuild.
   */
  int trackInfoScrollY;
  /**
   * Text shown by the track-info dialog. fillStreamTrackInfo fills these for live streams; they
   * are saved to and restored from the instance bundle, and onPrepareDialog hides any section
   * whose value is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set from the context menu, restored from the bundle
   * (which also marks a lookup as pending in onCreate) and cleared when the lookup finishes, fails
   * or is cancelled.
   */
  AudioItem gettingTrackInfo;
  TrackInfoLoader trackInfoTask;
  /**
   * Uri that isNewHtml compares against; a live stream whose uri equals it skips the metadata
   * fetch and shows empty info at once. It is persisted under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean autoPlayFirst;
  private boolean retainedInstance;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * True when the refresh animation was asked for before the options menu existed;
   * onCreateOptionsMenu starts it once the refresh item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; it is set for expandable playlists and
   * survives recreation through the bundle.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private ActiveTask cacheStatusListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resolved once in onCreate; used only for the share text that falls back to the app's label.
   */
  int appLabelId = -1;
  /**
   * Pending ringtone request carried across permission dialogs and the system settings screen; -1
   * in both means none, and every outcome resets them.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Accent and inactive icon colours share the same start value until applyColorTheme derives them
   * from the theme or the toolbar swatch.
   */
  private int accentColor = -536870913;
  private int inactiveIconColor = -536870913;
  /**
   * serviceBound is set by the connection callback; serviceBindRequested stops onStart and
   * playTrack from binding twice while a bind is in flight. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These gates for context-menu entries and the share action start true and are only read in this
   * class.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareActionVisible = true;
  /**
   * Flipped on each blinker tick to alternate the elapsed-time view between hidden and shown.
   */
  private boolean textBlinkState = false;
  private final Handler uiHandler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
   * onServiceConnected or refreshPlaylistView first sees both a playlist and a service uses it and
   * resets it.
   */
  private int pendingAutoPlayTrack = -1;

  /**
   * Reconciles the activity's playlist with the player's on connect: a non-empty service playlist
   * that isSamePlaylist reports as this one replaces the local instance, an empty one receives the
   * local list, and a different one is left untouched. Pending auto-play runs afterwards.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      // The UI is refreshed before reconciliation, so the controls reflect whatever the service
      // was already doing, and blinking resumes when this playlist is paused.
      refreshPlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
        startBlinking();
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Adopting the service's own instance means current index, shuffle order and player
            // state read by the adapter are the ones the player actually uses.
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // The adapter is swapped too, since it was built around the previous instance.
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // With no tracks in the service, it is handed this list with auto-resume off, so
          // playback only starts on request.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
        }
        // A pending launch track wins over autoPlayFirst; both flags are cleared so a later
        // reconnect does not start playback again.
        if (pendingAutoPlayTrack >= 0)
        {
          playTrack(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst)
        {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * On connect the shared "audio_cache.dat" index is loaded and merged before this screen's own
   * file becomes current, then CacheSyncTask runs; it does nothing until cacheService is set,
   * which is why it is started here.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      cacheService.loadAndMerge("audio_cache.dat");
      cacheService.setCurrentFile("Audio542332_cache.dat");
      refreshCacheStates();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Cleared with the binding, as the cache service it listened to is gone.
      cacheStatusListener = null;
    }
  };

  // Toggles the elapsed-time text while playback is paused.
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        int visibility;
        // textBlinkState starts false, so the first tick hides the time, the second shows it, and
        // so on; stopBlinking forces it visible again.
        if (textBlinkState)
          visibility = View.VISIBLE;
        else
          visibility = View.INVISIBLE;
        currentTimeView.setVisibility(visibility);
        textBlinkState = !textBlinkState;
      }
    }
  });

  /**
   * Polls the player once a second while it is playing. It reposts itself only while isPlaying is
   * true, so pausing ends the loop and refreshPlaybackUi restarts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 means the player has none, so the text falls back to "0:00".
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for one track. A title with details becomes "title (artist, album,
   * year)" with missing parts skipped: artist "A" and year "1999" give "Song (A, 1999)", album "B"
   * only gives "Song (B)", year only gives "Song (1999)". Remote items get a space and their uri
   * appended; without a title the uri alone is used. The label, possibly empty, is formatted into
   * the listening_to string.
   */
  private String buildTrackLabel(AudioItem item)
  {
    String label = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          label = item.uri;
      }
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * Second step of setting a sound. The request is remembered first, so the permission callback
   * knows which track and type it was for. Without WRITE_EXTERNAL_STORAGE (checkSelfPermission
   * non-zero) it asks, via a rationale dialog when Android says one is due;
   * onRequestPermissionsResult then finishes the job. With permission it maps the code to a sound
   * type and calls setRingtone at once.
   */
  private void saveWithStoragePermission(int requestCode, int trackIndex)
  {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE. The stored field is used because the dialog
            // outlives this call.
            case -1:
              ActivityCompat.requestPermissions(Audio542332.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
              return;
            default:
              // Any other button, like a cancel, drops the pending request so a later callback
              // cannot act on a stale track index.
              permissionRequestCode = -1;
              permissionTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
    case PERMISSION_CHANGE_RING:
      setRingtone(trackIndex, 1);
      break;
    case PERMISSION_CHANGE_NOTIFICATION:
      setRingtone(trackIndex, 2);
      break;
    case PERMISSION_CHANGE_ALARM:
      setRingtone(trackIndex, 4);
      break;
    default:
      break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved "Audio542332_playlist.json". The max-age
   * value goes along with the request; onCreate passes 86400000 ms (24 hours) normally and 0 while
   * a track-info dialog is being restored. The answer comes back as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.selratia.sada_najran.Audio542332.PlaylistManager.action.LOAD", null, this, Audio542332_PlaylistManager.class);
    intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542332_playlist.json");
    intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the dialog fields for a live stream. With metadata (compared against
   * DownloadResult.empty() by reference), the title gets the song title after a blank line and the
   * details hold five lines: online or offline (status non-zero means online), current and unique
   * listeners, peak, maximum and bitrate. Artist, album and year are blanked so their sections are
   * hidden.
   */
  private void fillStreamTrackInfo(AudioItem item, DownloadResult metadata)
  {
    String info;
    if (metadata != null && metadata != DownloadResult.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      info = new StringBuilder()
        .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
        .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      info = "";
    }
    trackInfoShoutcast = info;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * May be called from a lookup task's callback, so the dialog work is posted to the UI thread.
   * The task and pending item are cleared first, which keeps a late cancel of the progress dialog
   * from cancelling a finished task.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult metadata)
  {
    trackInfoTask = null;
    gettingTrackInfo = null;
    if (uiHandler != null)
    {
      uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillStreamTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          // showingTrackInfo must be set before showDialog because onPrepareDialog only fills the
          // view when it is true, and onSaveInstanceState uses it to restore the dialog.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /** The finished lookup task is dropped before the track info fields are refilled. */
  void resetTrackInfo()
  {
    trackInfoTask = null;
  }

  /** The refilled track info opens scrolled to its top. */
  void updateTrackInfo()
  {
    trackInfoScrollY = 0;
  }

  /** The lookup's item is no longer pending once its info is shown. */
  void clearPendingTrackInfo()
  {
    gettingTrackInfo = null;
  }

  /**
   * SEQUENTIAL resets the plain shuffle drawable and greys it with inactiveIconColor; SHUFFLE
   * keeps the drawable and tints it with accentColor. Any other mode is drawn as inactive.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveIconColor;
        break;
      case SHUFFLE:
        color = accentColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to both the activity's list and the player's. The service list is
   * shuffled only when isIdentical does not hold for the activity's list, which was shuffled just
   * above. The mode is committed synchronously under "PLAYLIST_MODE", where getSavedShuffleMode
   * and the menus read it back. Callers from the options menu pass a null message, so no toast
   * appears.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdentical(playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * OFF shows the plain repeat drawable in the inactive colour, ONE_TRACK the repeat-one drawable
   * in the accent colour and ALL_TRACKS the plain drawable in the accent colour; the final tint
   * decides the colour shown.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveIconColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = accentColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = accentColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the player first, then the local list, so both agree before the icon and
   * the "REPEAT_MODE" preference are updated.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).a(cancelListener).a().show();
  }

  /**
   * Keeps exactly one of play and pause visible. Pause appears only when the player is playing
   * this screen's playlist, so a different list playing in the service still shows play here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only with a bound cache service and a non-empty uri whose mapped cache path exists on
   * disk.
   */
  private boolean cachedFileExists(String path)
  {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
  }

  /**
   * False for a null uri and for the uri stored in lastBadHtml; onPrepareDialog uses it to decide
   * whether to fetch stream metadata.
   */
  private boolean isNewHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * First step of setting a sound on devices that gate system settings. The positive button opens
   * the system write-settings screen for this package with request code 50, and onActivityResult
   * continues with the stored code and index; any other outcome clears them.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.selratia.sada_najran"));
          startActivityForResult(intent, 50);
          return;
        default:
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    });
  }

  // Hands a freshly loaded playlist to the service, keeping the track that is currently playing.
  private void mergePlaylist(Playlist loaded)
  {
    if (audioService != null && loaded != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Playlist.reset() is called before the comparisons below, which rely on it.
        Playlist.reset();
        if (!servicePlaylist.matches((Object)playlist))
        {
          if (!servicePlaylist.isSamePlaylist(loaded))
            return;
          // The service's index is kept when it still points at the item being played. Otherwise
          // the current item is looked up in the loaded list, first as an item and then by uri: if
          // it was at 3 and the fresh list has it at 5, index becomes 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = loaded.indexOf(current);
              if (index == -1)
                index = loaded.indexOfUri(current.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or one outside the loaded list is not applied, leaving the loaded
          // list's own current index.
          if (loaded.isValidIndex(index))
            loaded.setCurrentIndex(index);
        }
        // The fresh list takes the player's state so the rows show playing or paused correctly
        // once it replaces the service list.
        loaded.playerState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }

  /**
   * One Toast is created lazily and reused, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 means no colour given: the accent is taken from the primary colour of the toolbar theme, or
   * kept as it was when the theme has none. The inactive colour is the theme's secondary colour,
   * with the accent passed along as the fallback. Transport buttons and time texts get the accent;
   * shuffle and repeat get the inactive colour until their update methods retint them.
   */
  private void applyColorTheme(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        accentColor = color;
      }
    }
    else
    {
      accentColor = color;
    }
    inactiveIconColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(accentColor);
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setTextColor(accentColor);
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setTextColor(accentColor);
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * telephony when the type is ringtone (1); each failure shows its own toast. On success
   * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
   * broadcasts handled by SetRingtoneReceiver.
   */
  private void setRingtone(int trackIndex, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && soundType == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.selratia.sada_najran.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Plays a row: the local list moves to the index, and only if the adapter has an item there and
   * a service exists is the list handed over and a play intent sent with TRACK_INDEX. titleView is
   * cleared so refreshPlaybackUi finds it again and writes the new now-playing text. Without a
   * binding it binds, and onServiceConnected does the UI refresh.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
    if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", index);
      startService(intent);
      titleView = null;
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private static String getEventName()
  {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps 4 to the alarm sound name, 1 to ringtone and 2 to notification sound; any other value
   * throws IllegalArgumentException, so callers may pass only these three.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private void setTrackTitle(String text)
  {
    // statusText is kept even when the view is missing; onSaveInstanceState stores it and several
    // checks compare it with the no_track string.
    statusText = text;
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(text);
  }

  /**
   * Rebuilds the list from resources through the manager. A skeleton playlist with id, source,
   * saved modes and owner class is published as the manager's current list first; the four
   * resource arrays then fill it, and the result is saved after expanding. The PLAYLIST_EXPANDED
   * broadcast stops the refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.selratia.sada_najran.Audio542332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542332_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio542332/playlist_983675_841869_542332";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio542332_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542332_track_files);
    intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542332_track_titles);
    intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542332_track_descriptions);
    intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542332_track_types);
    intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542332_playlist.json");
    intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /** Reconciles the rows' cache records in the background (CacheSyncTask). */
  private void refreshCacheStates()
  {
    // Only one sync runs at a time: a running one is cancelled, and its loop stops at the next
    // isCancelled check.
    if (cacheTask != null)
      cacheTask.cancel(true);
    cacheTask = new CacheSyncTask();
    cacheTask.activity = this;
    cacheTask.execute();
  }

  /**
   * Builds the adapter once and later only swaps its playlist, so scroll state and row views
   * survive reloads. The list scrolls back to "listIndex" from the activity's private preferences,
   * which savePlaybackState writes.
   */
  private void refreshPlaylistView()
  {
    if (recycler == null)
      return;
    if (recycler.getAdapter() == null)
    {
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542332));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    if (cacheService != null)
      refreshCacheStates();
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    // Auto-play fires only if the player is stopped, or paused on another playlist, so a paused
    // track of this same list is not restarted. The pending index is dropped either way.
    if (playlist != null && audioService != null)
    {
      if (pendingAutoPlayTrack >= 0)
      {
        boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
          playTrack(pendingAutoPlayTrack);
        pendingAutoPlayTrack = -1;
      }
      else
      {
        // With no pending track and no autoPlayFirst there is nothing to start, and the flag reset
        // below is skipped.
        if (!autoPlayFirst)
          return;
        boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
          playTrack(0);
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Shared preference file for the shuffle and repeat modes, separate from the per-activity
   * preferences that hold list position and player state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.selratia.sada_najran.AudioActivity", 0);
  }

  /**
   * Reads "REPEAT_MODE", defaulting to OFF. A stored name that is not an enum constant makes
   * valueOf throw IllegalArgumentException. mode is null only without preferences, and then the
   * playlist's mode, then the service's, then OFF is used.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode;
    if (preferences != null)
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup as getSavedRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default and
   * final fallback.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode;
    if (preferences != null)
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row (0 when none is, since the layout manager reports -1), the
   * player state and current track. It runs in onPause and before a refresh so the list reopens at
   * the same place.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Gate used throughout: UI updates and service commands apply only when the player holds this
   * screen's playlist.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Since API 23, changing system sounds needs the write-settings grant; older versions always
   * allow it.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as telephony; phone type 0 (PHONE_TYPE_NONE) means no
    // telephony, which hides and blocks the ringtone option.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Before the options menu exists refreshItem is null, so only a flag is set and
   * onCreateOptionsMenu calls back in here once the item is found.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.b(refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.a(refreshItem);
    startProgressWhenReady = false;
  }

  private void refreshPlaybackUi()
  {
    // The seek bar is looked up on every call because onStop clears it.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // When this playlist is playing: enable the bar, set the range to the track duration, show
      // position and total, and start the one-second poll if playing. Otherwise everything is
      // reset to the no-track look.
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is only replaced when nothing meaningful is shown, so the text from a
          // NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten on every refresh.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());
          int position = audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          // A duration of -1 means unknown and shows "0:00".
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only when this list is the one playing; programmatic
            // setProgress calls pass fromUser false and are ignored.
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      // Redrawing the rows clears any playing or paused marks left from an earlier state.
      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.selratia.sada_najran.Audio542332.PlaylistManager.action.SAVE", null, this, Audio542332_PlaylistManager.class);
    intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542332_playlist.json");
    // The manager saves the list published in its static slot, so it must be set before the SAVE
    // intent is sent.
    Audio542332_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (blinker != null)
      blinker.start();
  }

  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Icons follow the persisted modes, not the playlist objects, so they match what the menus show.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getSavedShuffleMode());
    updateRepeatIcon(getSavedRepeatMode());
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions such as RecyclerView.NO_POSITION are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Entries encode the action in the group id and the row position in the item id: 6 track info, 1
   * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same pairs. The
   * ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio542332_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Up navigation to a parent is offered only under the "material" theme.
    return themeChecker.hasTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the code used when opening the write-settings screen. If the grant now exists and a
    // request is pending, it moves on to the storage step; otherwise the request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1)
          saveWithStoragePermission(permissionRequestCode, permissionTrackIndex);
      }
      else
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    // Dispatches the control bar buttons by view id.
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play always hands the activity's list to the service and starts at the list's current
        // index, or 0 without a list, so it can take over from a different playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // prev and next go to the service only when it is playing this list; otherwise they just
      // move the list's own cursor and redraw the rows, and nothing starts playing.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles from the persisted mode, not the list's, so it matches the icon.
      if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      switch (getSavedRepeatMode())
      {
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

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // Items without a row position go to the default handling.
    if (itemId == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    // Every branch that does not return ends at the shared return true at the bottom, so a
    // recognised group whose condition fails is still reported as handled.
    if (groupId != 6)
    {
      switch (groupId)
      {
      case 1:
        if (ringtoneAllowed)
        {
          // Ringtone, notification and alarm share one chain: the write-settings grant first, then
          // storage, with the request code saying which sound type to set.
          if (canWriteSettings())
            saveWithStoragePermission(PERMISSION_CHANGE_RING, itemId);
          else
            requestWriteSettingsPermission(PERMISSION_CHANGE_RING, itemId);
          return true;
        }
        break;
      case 2:
        if (notificationAllowed)
        {
          if (canWriteSettings())
            saveWithStoragePermission(PERMISSION_CHANGE_NOTIFICATION, itemId);
          else
            requestWriteSettingsPermission(PERMISSION_CHANGE_NOTIFICATION, itemId);
          return true;
        }
        break;
      case 3:
        if (alarmAllowed)
        {
          if (canWriteSettings())
            saveWithStoragePermission(PERMISSION_CHANGE_ALARM, itemId);
          else
            requestWriteSettingsPermission(PERMISSION_CHANGE_ALARM, itemId);
          return true;
        }
        break;
      case 4:
        if (shareAllowed)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null)
            {
              String label = buildTrackLabel(selected);
              // The formatted label falls back to the listening_to string built from the app
              // label.
              String text = label.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : label;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", text);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        break;
      // Downloads a cacheable, non-live track and plays it when done. The play intent is wrapped
      // in a PendingIntent with a fresh request code from RequestCodes, so different rows do not
      // reuse one PendingIntent. It carries the playlist id, the manager's action prefix, the
      // title and a second PendingIntent that reloads the saved playlist. The bound cache service
      // gets it directly; without a binding a DOWNLOAD intent with AUTOPLAY does the same.
      case 11:
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
          {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = selected.title;
            Intent playIntent = new Intent("com.selratia.sada_najran.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX", Audio542332_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.selratia.sada_najran.extra.TITLE", title);
            Intent loadIntent = Audio542332_PlaylistManager.createLoadIntent(this, "Audio542332_playlist.json");
            playIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null)
            {
              if (cacheService != null)
              {
                cacheService.download(selected.uri, false, true, service);
              }
              else
              {
                Intent downloadIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY_INTENT", service);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      // Queues a download without playing; the same bound-or-intent fallback is used.
      case 12:
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.enqueue(selected.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        break;
      // Cancelling needs the bound cache service; without it the item is still reported as
      // handled.
      case 13:
        if (playlist != null && cacheService != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null)
          {
            cacheService.cancelDownload(selected.uri);
            return true;
          }
        }
        break;
      // Both groups simply play the row.
      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the row is the current track of the list the player holds, so
      // another row's entry has no effect.
      case 16:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      case 17:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      // Restart from the beginning: for the playing row the player seeks to 0 and its cached
      // progress is reset; for any other row only the cached progress is reset. Rows are redrawn
      // when something changed.
      case 18:
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Deletes the downloaded copy through the bound service, or through a DELETE intent when
      // unbound.
      case 19:
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteDownloaded(selected.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.selratia.sada_najran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.selratia.sada_najran.extra.FROM_URI", selected.uri);
            startService(deleteIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }
    }
    else if (playlist != null)
    {
      AudioItem selected = playlist.getItem(itemId);
      if (selected != null)
      {
        selected.type.isLiveStream();
        // Track info is loaded lazily: the item is stored and the progress dialog shown, and
        // onPrepareDialog starts the lookup for it.
        gettingTrackInfo = selected;
        showDialog(DIALOG_GETTING_TRACK_INFO);
      }
    }
    return true;
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio542332_activity_title);
    // The music controls are inflated from a stub; if inflation yields nothing the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    recycler = (RecyclerView)findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    if (appLabelId == -1)
      appLabelId = AppLabels.getLabelId(this);
    boolean trackInfoPending;
    if (bundle != null)
    {
      // Restores dialog and toolbar state saved by onSaveInstanceState. A restored item being
      // fetched also counts as a pending dialog, which affects the max age passed to loadPlaylist
      // below.
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = bundle.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem)bundle.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null)
        trackInfoPending = true;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // The launch intent's auto-play track is read only on a fresh start, so recreation does not
    // replay it.
    if (intent != null && bundle == null)
    {
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    // Unless its manager is loading or expanding it, an expandable list is loaded (or expanded)
    // in the background, while a fixed list is built synchronously from the resource arrays.
    if (!Audio542332_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio542332_track_types, R.array.Audio542332_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // While a track-info dialog is showing or pending the load asks for max age 0, otherwise
        // 86400000 ms.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio542332/playlist_983675_841869_542332";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio542332_track_files,
          R.array.Audio542332_track_titles, R.array.Audio542332_track_descriptions, R.array.Audio542332_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getSavedShuffleMode();
        resourceExpander.repeatMode = getSavedRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // The manager is already busy, and its broadcast will deliver the playlist; on a fresh start
      // only the expandable flag, which also decides the refresh action, is recomputed.
      if (bundle == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542332_track_types, R.array.Audio542332_track_files);
      if (Audio542332_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    setVolumeControlStream(3);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
    // -1 makes applyColorTheme derive the accent from the toolbar theme until onToolbarSwatchReady
    // supplies a colour.
    applyColorTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case DIALOG_TRACK_INFO:
      // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
      // its scroll position. Both closing paths clear showingTrackInfo so the dialog is not
      // restored later.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).a(R.string.track_info_dialog_title).a(trackInfoView).a(new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).a(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).a();
    case DIALOG_GETTING_TRACK_INFO:
    {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling the progress dialog stops a running lookup and forgets the item; with no
          // task there is nothing to cancel.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfo = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is shown as an action with its icon only when sharing is enabled; otherwise
    // it is removed.
    if (shareActionVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable lists, and any animation asked for before the
    // menu existed starts now.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // A running lookup is cancelled so its callback does not open dialogs on a destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    // Options marked handled return true; the rest, including both shuffle entries after they
    // apply their mode, go on to the base class.
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      // Repeat entries are applied only when a playlist exists.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
    {
      String text = "";
      // Share text prefers what the player reports as now playing, with the remote uri appended;
      // without a track it uses the playlist's current item, and with nothing at all the app's
      // label.
      if (audioService != null && audioService.hasTrack())
      {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem current = audioService.getCurrentItem();
        if (current != null && current.isRemote())
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + current.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = buildTrackLabel(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position and player state each time the screen loses focus.
    savePlaybackState();
    retainedInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO)
    {
      // Each section's heading, divider and text are shown only when its value is non-empty, so
      // stream info hides artist, album and year.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the dialog has laid out its text; setting it
              // earlier would be clamped to the empty view.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      final AudioItem item = this.gettingTrackInfo;
      if (item != null)
      {
        // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which case
        // the dialog opens at once with empty info.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.gettingTrackInfo = item;
            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio542332_MetadataLoadCallback(this, item));
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, DownloadResult.empty());
          return;
        }
        this.gettingTrackInfo = item;
        // Tag lookups for files share one ready callback and one failure runnable; each task is
        // stored in trackInfoTask so the progress dialog can cancel it.
        TrackInfoCallback tagListener = new Audio542332_TrackInfoReadyCallback(this, item);
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener, new Audio542332_UnableToGetTrackInfoRunnable(this));
          trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            // Asset paths are prefixed with the playlist folder when it is set: folder "tracks"
            // and uri "a.mp3" give "tracks/a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            this.gettingTrackInfo = null;
            if (uiHandler != null)
            {
              uiHandler.post(new Audio542332_EmptyTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        RemoteInfoTask tagTask = new RemoteInfoTask(tagListener, new Audio542332_UnableToGetTrackInfoRunnable(this));
        trackInfoTask = tagTask;
        tagTask.execute(new String[] { item.uri });
        return;
      }
      // With no item, the progress dialog is removed in a posted runnable, after onPrepareDialog
      // has returned.
      if (uiHandler != null)
      {
        uiHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the persisted shuffle and repeat modes.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (getSavedRepeatMode())
        {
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
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case PERMISSION_CHANGE_RING:
      // An empty result array means the request was interrupted and is treated as denied; 0 is
      // PERMISSION_GRANTED. The pending request is cleared whatever the outcome.
      if (grantResults.length > 0 && grantResults[0] == 0)
        setRingtone(permissionTrackIndex, 1);
      break;
    case PERMISSION_CHANGE_NOTIFICATION:
      if (grantResults.length > 0 && grantResults[0] == 0)
        setRingtone(permissionTrackIndex, 2);
      break;
    case PERMISSION_CHANGE_ALARM:
      if (grantResults.length > 0 && grantResults[0] == 0)
        setRingtone(permissionTrackIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable lists it re-syncs with the manager after the screen comes back: an EXPANDED
    // status expands again, a SAVED status reloads the file with a one-day max age.
    if (playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus status = Audio542332_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause clears it.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // Mirrors the restore in onCreate; the dialog's scroll offset is read from the live view only
    // while the dialog is showing.
    if (gettingTrackInfo != null)
      bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The player type is read from the podcast preferences each time the screen starts.
    playerType = PodcastPreferences.getPlayerType(this);
    // The playback service is bound with flag 1 (BIND_AUTO_CREATE) only if no binding exists or is
    // in progress; the START action with player type 0 goes along in the intent.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.selratia.sada_najran.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, 1);
    }
    if (!cacheBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    // Receivers are registered with the local broadcast manager only when not already present, and
    // onStop unregisters and clears them, so each start registers one set.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selratia.sada_najran.broadcast.STATE_CHANGED");
      filter.addAction("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selratia.sada_najran.broadcast.POSITION_CHANGED");
      filter.addAction("com.selratia.sada_najran.broadcast.TRACK_CHANGED");
      filter.addAction("com.selratia.sada_najran.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selratia.sada_najran.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    // The UI is refreshed with whatever is known now; the service connection refreshes it again
    // once bound.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio542332_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding resets both bind flags so the next onStart binds again.
    if (serviceBound)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next refresh looks them up in the current layout.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background of -1 means no swatch colour, so the control bar keeps its colour; the
    // foreground still goes through applyColorTheme.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }
    applyColorTheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.selratia.sada_najran.SetRingtoneService.ERROR".equals(action);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean serviceHadPlaylist = true;
      if ("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // serviceHadPlaylist becomes false without a service, or when the service holds a
        // different non-null playlist. The loaded list is then pushed only when the service is
        // empty or already on this playlist, and the push is never made on a null service.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          serviceHadPlaylist = false;
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist loaded = Audio542332_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          // Persisted modes override the modes stored with the loaded list before it is merged,
          // shown and saved again.
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          savePlaylist();
          if (serviceHadPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            startBlinking();
        }
        return;
      }
      // A list that could not be loaded from its file is rebuilt from the resource arrays.
      if ("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      // Same handling as a load, but without saving: the expand request already asked the manager
      // to save after expanding. The refresh animation stops whether or not a list arrived.
      if ("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          serviceHadPlaylist = false;
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist loaded = Audio542332_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if (serviceHadPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      if (!"com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only an expansion error has an effect, stopping the refresh animation; load and save
        // errors are ignored.
        String status = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about another playlist are ignored so this screen's controls stay idle.
      if (!isPlayingCurrentPlaylist())
        return;
      if ("com.selratia.sada_najran.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.selratia.sada_najran.extra.STATE");
        intent.getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
        // Preparing shows the new title with a pause button and zeroed progress; Stopped clears
        // progress and, unless the title already reads no track, empties it; Playing does a full
        // refresh; Paused shows play and blinks the time.
        switch (AudioService.PlayerState.valueOf(state))
        {
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;
        case Playing:
          refreshPlaybackUi();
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
        // The rows are redrawn after every state change so the playing mark follows the player.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.selratia.sada_najran.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.selratia.sada_najran.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track string. Non-empty text received while stopped is
        // replaced by an empty title, unless the title already reads no track.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.selratia.sada_najran.broadcast.TRACK_CHANGED".equals(action)
        && "com.selratia.sada_najran.broadcast.ERROR".equals(action))
      {
        // Errors from the player are shown in place of the track title.
        String message = intent.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  // Brings the cache states of the playlist items in line with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * The owning activity, which must be set before execute; the task reads its playlist and both
     * services.
     */
    Audio542332 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // With a cache service and a playlist every row is checked; without one nothing changes and
      // the result is false.
      if (currentPlaylist != null && activity.cacheService != null)
      {
        boolean connected = NetworkState.canUseCache();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null)
        {
          // When the player holds another playlist, AudioItem.empty() stands in for the current
          // item, and the check below also requires the player to hold this playlist.
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.isContained(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A pinned entry whose file is missing, or whose cache cannot be used now, is
                // marked incomplete.
                if (cacheItem.pinned)
                {
                  if (!(connected && activity.cachedFileExists(uri)))
                  {
                    activity.cacheService.setComplete(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (connected && activity.cachedFileExists(uri))
                    activity.cacheService.setComplete(uri, true);
                  else
                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are enqueued again when downloading is allowed and the item can
                // be cached and is not a live stream; a playing or streaming mark on a row that is
                // not the current track becomes STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isCacheable() && !item.type.isLiveStream())
                    activity.cacheService.enqueue(item.uri);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
                {
                  activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's row gets STREAMING or PLAYING while the player plays, PAUSED
              // while it is paused, and is left alone in any other state.
              if (playingThisPlaylist && isCurrent)
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                    continue;
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player only the pinned and downloaded checks run; rows needing no change
          // skip to the next, and every other checked row counts as changed.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.isContained(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.pinned)
                {
                  if (connected && activity.cachedFileExists(uri))
                    continue;
                  activity.cacheService.setComplete(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (connected && activity.cachedFileExists(uri))
                    activity.cacheService.setComplete(uri, true);
                  else
                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // Rows are redrawn only for a finished task that changed something, and only while the list
      // view exists.
      if (!isCancelled() && changed && activity.recycler != null)
      {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
