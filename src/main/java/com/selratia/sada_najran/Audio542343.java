/*
 * Drives an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * hands playback to a bound AudioService while a bound AudioCacheService keeps each row's download
 * record. onCreate either builds a fixed playlist from resource arrays or asks the
 * Audio542343_PlaylistManager service to load or expand one, and PlaylistManagerReceiver installs
 * the result when the matching broadcast arrives. onStart binds both services and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters them, so playlist and
 * service may become ready in either order and most uses check the service fields for null first.
 * Shuffle and repeat modes are stored in one shared preferences file and copied onto both the
 * screen's playlist and the service's playlist. Context-menu actions set a track as ringtone,
 * notification or alarm sound behind two permission stages, share it, cache it, or open a
 * track-info dialog filled by background metadata tasks.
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
 * Implements the control buttons' click listener and PlaylistAdapter's item-click and context-menu
 * callbacks; refreshPlaylistView creates the adapter with this activity passed three times.
 */
public class Audio542343 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Builds the share text "title (album, year, artist)". Empty parts are skipped along with
     * their commas. For example, title "T", album empty, year "1999", artist "C" gives "T (1999,
     * C)". Remote items also get their URL appended. Without a title, only the URL is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Starts empty; a null item, or an item with neither title nor uri, leaves it empty, and
        // it is still passed to the listening_to format at the end.
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean showAlbum;
                boolean showYear;
                boolean showComposer;
                String album = audioItem.album;
                if (album != null && album.length() > 0) {
                    showAlbum = true;
                } else {
                    showAlbum = false;
                }
                String year = audioItem.year;
                if (year != null && year.length() > 0) {
                    showYear = true;
                } else {
                    showYear = false;
                }
                String composer = audioItem.artist;
                if (composer != null && composer.length() > 0) {
                    showComposer = true;
                } else {
                    showComposer = false;
                }
                trackTitle = title;
                if (showAlbum || showYear || showComposer) {
                    trackTitle += " (";
                    if (showAlbum) {
                        trackTitle += album;
                        if (showYear) {
                            trackTitle += ", " + year;
                        }
                        if (showComposer) {
                            trackTitle += ", " + composer;
                        }
                    } else {
                        if (showYear) {
                            trackTitle += year;
                            if (showComposer) {
                                trackTitle += ", " + composer;
                            }
                        } else {
                            if (showComposer) {
                                trackTitle += composer;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                // For remote items the uri follows after one space, so title "T" with no album,
                // year or artist gives "T " followed by the uri.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                // Untitled items fall back to the bare uri, and here the remote check is not
                // applied, so local items also show their uri.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        // The caller always receives the formatted listening_to resource, never the bare
        // trackTitle, even when trackTitle is empty.
        String s = getString(R.string.listening_to, trackTitle);
        return s;
    }

    /**
     * Sets the track at trackIndex as ringtone (requestCode 1), notification sound (2) or alarm
     * (3) once WRITE_EXTERNAL_STORAGE is held. Both values are stored first so that the rationale
     * dialog's button or onRequestPermissionsResult can finish the job later, and every path that
     * ends the attempt here resets them to -1.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {

        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains first and only
            // its positive button asks again; that request reads the stored
            // pendingPermissionRequest, not the parameter.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio542343.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending pair, so a later permission or
                                // settings result cannot act on a stale track.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(title, listener, cancelListener);
            } else {
                // Without a rationale the system prompt appears at once; its answer reaches
                // onRequestPermissionsResult with this same requestCode, which picks the sound
                // type there.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission already held: act now. A requestCode other than 1, 2 or 3 does nothing
            // here but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
     * as an extra; onCreate passes 86400000 or 0 and onRestart passes 86400000. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542343.PlaylistManager.action.LOAD", null, this,
            Audio542343_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542343_playlist.json");
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog copies into the dialog. A null result or the
     * DownloadResult.empty() instance (compared by reference) gives only the item title. Otherwise
     * a nonempty song title follows the item title after a blank line, and trackInfoShoutcast gets
     * five lines: status, current and unique listeners, peak, max and bitrate. Artist, album and
     * year are always cleared, so those dialog sections stay hidden for this path.
     */
    private void populateTrackInfo(AudioItem audioItem, DownloadResult result) {
        String separator = System.getProperty("line.separator");
        String title = "";
        String response = "";
        if (result == null || result == DownloadResult.empty()) {
            title = audioItem.title;
        } else {
            if (result.getSongTitle().length() > 0) {
                title = audioItem.title + separator;
                title += separator;
                title += result.getSongTitle();
            } else {
                title = audioItem.title;
            }
            // Any nonzero status counts as online; 0 counts as offline.
            String status = getString((result.status != 0)
                ? R.string.metadata_status_online : R.string.metadata_status_offline);
            response += status + separator;
            response += getString(R.string.metadata_current_listeners,
                result.currentListeners, result.uniqueListeners) + separator;
            response += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
            response += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;
            response += getString(R.string.metadata_bitrate, result.bitrate);
        }
        trackInfoTitle = title;
        trackInfoShoutcast = response;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Finishes a metadata fetch or a skipped one: the running task and pending item are cleared at
     * once, so onSaveInstanceState no longer saves the item, and the dialog switch is posted to
     * the main thread through handler.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // for it goes through onCreateDialog again before onPrepareDialog starts the
                    // next fetch.
                    removeDialog(ID_PROGRESS_DIALOG);
                    populateTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing the dialog runs onPrepareDialog, which reads the fields
                    // populateTrackInfo just set; trackInfoScrollY was reset so the description
                    // opens at its top.
                    Audio542343.this.showDialog(ID_TRACK_INFO_DIALOG);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: accent color for SHUFFLE, secondary color otherwise. Only
     * SEQUENTIAL and the default branch also reset the drawable; SHUFFLE keeps whatever image the
     * button already shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, then updates
     * the icon, the stored preference and an optional toast. The screen's list is shuffled first,
     * and the service's list is shuffled separately.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        // onServiceConnected can make playlist the very object the service holds; shuffling both
        // would then shuffle one list twice, so reshuffle is skipped whenever
        // serviceList.isIdentical(playlist) is true.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            boolean reshuffle = true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (serviceList.isIdentical(playlist)) {
                        reshuffle = false;
                    }
                }
                if (reshuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getShuffleMode can turn it back into the constant
                // with valueOf; commit writes synchronously before the toast.
                editor.putString(PLAYLIST_MODE_PREFERENCE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null to change the mode silently; the indicator button passes
        // a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any unlisted value show the plain repeat icon in the secondary color; ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the plain icon, both in the accent color, which is
     * the filter left in place after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat mode reaches the service through setRepeatMode and the screen's playlist as a field,
     * then the icon and the REPEAT_MODE preference follow, so getRepeatMode reads the new value on
     * the next call.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            boolean shouldCommit = false;
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_KEY, repeatMode.name());
                shouldCommit = true;
            }
            if (shouldCommit) {
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the confirmation dialog for either permission stage. Both callers pass a click
     * listener that treats BUTTON_POSITIVE as consent and any other button as refusal, plus a
     * cancel listener that clears the pending request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .a();
        dialog.show();
    }

    /**
     * Pause shows and play hides only when isPlaying is true and the service holds this screen's
     * playlist; in every other case play shows. Each button is looked up once and cached in its
     * field.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean wasPlaying = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (wasPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (wasPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the key is nonempty and a file exists at the path
     * the service gives for that key. CacheSyncTask calls it from its background thread, so the
     * file check runs off the UI thread.
     */
    private boolean hasCachedFile(String cacheKey) {
        boolean fileExists = false;
        if (audioCacheService != null) {
            if (cacheKey != null && cacheKey.length() > 0) {
                String absoluteFilename = audioCacheService.getPath(cacheKey);
                File file = new File(absoluteFilename);
                if (file.exists()) {
                    fileExists = true;
                }
            }
        }
        return fileExists;
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false.
     * onPrepareDialog uses this to choose between fetching a live stream's metadata and opening
     * the dialog with an empty result.
     */
    private boolean hasNewBadHtml(String url) {
        boolean hasNew = false;
        if (url != null && !url.equals(lastBadHtml)) {
            hasNew = true;
        }
        return hasNew;
    }

    /**
     * From API 23 on, changing system sounds needs the WRITE_SETTINGS grant, which the user gives
     * on a system settings screen. This stores the request, asks through a dialog, and opens that
     * screen for this package; onActivityResult with SET_SYSTEM_SETTING_REQUEST then moves on to
     * the storage-permission stage.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selratia.sada_najran"));
                        startActivityForResult(intent, SET_SYSTEM_SETTING_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(title, listener, cancelListener);
    }

    /**
     * Hands fromPlaylist to the service and carries the current track over. If the service already
     * holds a list that does not match the screen's playlist, fromPlaylist is accepted only when
     * isSamePlaylist says it is that list. Its current index is then taken from the old list when
     * that entry still equals the service's current item, otherwise looked up in fromPlaylist. The
     * service's player state is copied in either case.
     */
    private void syncPlaylist(Playlist fromPlaylist) {
        if (audioService != null) {
            if (fromPlaylist != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.reset();
                    if (!oldPlaylist.matches((Object) playlist)) {
                        if (!oldPlaylist.isSamePlaylist(fromPlaylist)) {
                            // Another list playing in the service is left untouched and is not
                            // replaced.
                            return;
                        }
                        int index = oldPlaylist.getCurrentIndex();
                        boolean sameTrack = false;
                        if (index != -1) {
                            AudioItem aItem1 = oldPlaylist.getItem(index);
                            AudioItem aItem2 = audioService.getCurrentItem();
                            if (AudioItem.areSame(aItem1, aItem2)) {
                                sameTrack = true;
                            }
                        }
                        if (!sameTrack) {
                            AudioItem aItem = audioService.getCurrentItem();
                            if (aItem != null) {
                                index = fromPlaylist.indexOf(aItem);
                                // Falls back to matching by uri when indexOf finds no equal item.
                                if (index == -1) {
                                    index = fromPlaylist.indexOfUri(aItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 or out of range leaves fromPlaylist's own current index
                        // in place.
                        if (fromPlaylist.isValidIndex(index)) {
                            fromPlaylist.setCurrentIndex(index);
                        }
                    }
                    fromPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(fromPlaylist);
                // Resetting startIndex keeps the service from seeking into the replaced list's
                // offset.
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so each message replaces the text of the same toast
     * instead of creating a new one.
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
     * Recolors the player controls. A value of -1 derives the accent from the toolbar theme's
     * primary color; if no toolbar theme attribute exists the current accentColor stays. Any other
     * value, such as the text color from onToolbarSwatchReady, becomes the accent directly. The
     * secondary color for the shuffle and repeat indicators is derived from the accent through the
     * toolbar theme and equals the accent when that attribute is missing.
     */
    private void applyColorTheme(int colorAccent) {
        if (colorAccent == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                colorAccent = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
                accentColor = colorAccent;
            }
        } else {
            accentColor = colorAccent;
        }

        secondaryColor = accentColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.createThemedContext(this, toolbarThemeAttr), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist and a valid item must
     * exist, the item must not be a live stream, and a ringtone needs a phone radio. Each failure
     * shows a long toast; passing all of them starts SetRingtoneService with the item, the
     * playlist folder and the sound type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {

                        // Only the ringtone type is refused without telephony; notification and
                        // alarm sounds are still set on such devices.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.selratia.sada_najran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selratia.sada_najran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes trackIndex current, gives the service this playlist from its start, and sends the
     * service's play action carrying the index. Nothing is sent if the adapter has no item at that
     * index, though the playlist's current index has already moved. Clearing titleView makes
     * setTrackTitle look the view up again. If the service is not yet bound the same intent is
     * used to bind, and onServiceConnected refreshes the controls; otherwise they are refreshed
     * here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Lowercases "Audio_event" to "audio_event".
     */
    private static String buildEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String s = getString(stringResId);
        return s;
    }

    /**
     * statusText mirrors the shown title so handlers can compare it with the no_track string and
     * onSaveInstanceState can restore it.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and save it
     * afterwards. A playlist built from an expander carrying the id, current modes and owner
     * class, without addTracks, is set as the manager's current playlist before the intent goes
     * out. The reply arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides
     * the refresh action shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542343.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio542343_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the fixed list that onCreate builds, so both paths produce lists under one
        // identity.
        expander.playlistId = "Audio542343/playlist_983675_841869_542343";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio542343_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio542343_track_files);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio542343_track_titles);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio542343_track_descriptions);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio542343_track_types);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542343_playlist.json");
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the RecyclerView, creating the adapter once and afterwards only
     * swapping its playlist, refreshes the cache icons, scrolls back to the row saved by
     * savePlaylistPosition, and then handles auto-play. autoPlayTrack from the launching intent
     * takes priority over pendingAutoPlay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio542343));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        if (audioCacheService != null) {
            refreshCacheStates();
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused while holding a
                // different playlist. A service that is playing, or paused on this list, is not
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed once, whether or not it was played.
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Player modes live in the preferences file named by AUDIO_ACTIVITY_NAME; getPreferences(0),
     * used for the scroll position, is a separate per-activity file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(AUDIO_ACTIVITY_NAME, 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none was saved. The playlist and
     * service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE_KEY,
                Playlist.RepeatMode.OFF.name()));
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
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none was saved; the playlist
     * and service fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE_KEY,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row in listIndex, using 0 when no row is fully visible (for
     * example an empty list), plus the playlist's player state and current index.
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * The service counts as playing for this screen only when both exist and its playlist is the
     * same list as the screen's; either field being null gives false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime check
     * is made.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The refresh item is passed to MenuItemCompat.b when it exists; otherwise refreshInProgress
     * is set so onCreateOptionsMenu repeats this call.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);
            startWhenReady = false;
        } else {
            // The menu item does not exist yet; start once the options menu is created
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    /**
     * Zeroes the seek bar and the current-time text after playback stops.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clearing the flag keeps a recreated options menu from starting the refresh action again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.a(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Rebuilds the control area from the service. When the service holds this playlist and has a
     * track, the seek bar gets the duration as max and the position as progress, a one-second
     * progress loop starts if playing, and a seek listener is installed. Otherwise the bar is
     * disabled, both times read 0:00, the title becomes no_track, blinking stops and the rows
     * redraw.
     */
    private void updatePlayerControls() {
        // Looked up every time because onStop clears progressBar.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it
                    // reads no_track, so an error message set by the receiver stays visible.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    // getPosition returns -1 before a position is known; the bar and time then
                    // show the start.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater repeats itself every 1000 ms while the service keeps
                        // playing.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code by position broadcasts or
                        // progressUpdater reports fromUser false and is ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the screen's playlist to Audio542343_playlist.json: the list itself is handed over
     * through setCurrentPlaylist, and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.sada_najran.Audio542343.PlaylistManager.action.SAVE", null, this,
            Audio542343_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", "Audio542343_playlist.json");
        Audio542343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes the time visible again because the blinker can stop while the view is in its invisible
     * phase.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Blinking resumes only where this screen starts it: while its playlist is paused. */
    static void startBlinking(Audio542343 audio) {
        // Same paused check as onServiceConnected and PlaylistManagerReceiver, taking the activity
        // as a parameter because the method is static.
        if (audio.audioService != null && audio.isPlayingThisPlaylist()) {
            if (audio.audioService.getState() == AudioService.PlayerState.Paused) {
                if (audio.blinker != null) {
                    audio.blinker.start();
                }
            }
        }
    }

    /** The refilled track info opens scrolled to its top. */
    static void refreshTrackInfo(Audio542343 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** Reconciles the rows' cache records in the background (CacheSyncTask). */
    private void refreshCacheStates() {
        // Only the latest sync may run; the old task sees isCancelled between rows and stops
        // early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the progress dialog
     * starts a metadata fetch and the track-info dialog shows its result.
     */
    private final int ID_PROGRESS_DIALOG = 3;
    private final int ID_TRACK_INFO_DIALOG = 2;

    /**
     * Texts of the track-info dialog, set by populateTrackInfo, read by onPrepareDialog, and
     * carried across recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view; saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Instance-state key for lastBadHtml; onCreate reads it back with the same literal.
     */
    private static final String BAD_HTML_KEY = "LastBad7Html";

    /**
     * Item whose info is being fetched while the progress dialog is up; saved as a Parcelable so a
     * recreated activity still has it when the dialog is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoLoader metadataTask;
    /**
     * The url compared by hasNewBadHtml; restored from and saved to the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is open; its button and cancel listeners clear it, and
     * onCreate uses it to drop the playlist age limit.
     */
    boolean showingTrackInfo;

    /**
     * True when the playlist comes from the manager's load, expand and save cycle instead of fixed
     * resource arrays; gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both playlist and service exist; consumed by
     * refreshPlaylistView or onServiceConnected, whichever runs with both present.
     */
    private boolean pendingAutoPlay;

    private static final String AUDIO_ACTIVITY_NAME = "com.selratia.sada_najran.AudioActivity";
    private static final String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";
    /**
     * Shared by all instances; isParentReachable asks it about the current theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED install the manager's current playlist
     * with the stored modes, sync it into the service and refresh the list; NOT_LOADED falls back
     * to expanding from the resource arrays; ERROR hides the refresh action only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.selratia.sada_najran.Audio542343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service follows the new list only if it
                // had no list or was holding the screen's previous list.
                boolean shouldUpdateService = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes come from preferences so the user's choice overrides whatever the loaded
                // file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542343_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist carries the service's current track and player state into the
                    // new list before the view and icons are refreshed.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the applied modes, is saved back through the
                    // manager.
                    savePlaylist();
                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    // Resumes the blinking time when this list's playback is paused, the same
                    // check as startBlinking.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.selratia.sada_najran.Audio542343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was loaded, so a new one is built from the resource arrays; its
                // result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.selratia.sada_najran.Audio542343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED installs the list like LOADED but does not save it here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean shouldUpdateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio542343_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh action stops whether or not an expanded playlist came back.
                hideRefreshAction();
            } else if ("com.selratia.sada_najran.Audio542343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.selratia.sada_najran.Audio542343.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null) {
                    // ERROR_EXPANDING falls through into the other cases, which do nothing, so
                    // only expansion errors change the screen.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the audio service's broadcasts only while the service holds this screen's
     * playlist, so another list's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selratia.sada_najran.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.selratia.sada_najran.extra.STATE");
                intent.getIntExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.
                    valueOf(playerStateString);
                switch (playerState) {
                    // Preparing shows the pause button before sound starts and resets progress to
                    // the start of the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop a real title is blanked; a title already reading no_track
                        // is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinking time, which runs until a Preparing, Stopped or
                    // Playing state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.sada_najran.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in SEEK_POSITION, defaulting to 0; nothing
                // moves while progressBar is null, as after onStop.
                if (progressBar != null) {
                    int progress = intent.getIntExtra("com.selratia.sada_najran.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selratia.sada_najran.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. Otherwise, if the service is stopped and the title is
                // not already no_track, the title is blanked, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.selratia.sada_najran.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.selratia.sada_najran.broadcast.ERROR".equals(action)) {
                // Errors replace the title; updatePlayerControls leaves them because it only
                // overwrites a missing or no_track title.
                String error = intent.getStringExtra("com.selratia.sada_najran.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and row index awaiting a
     * permission; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced in every onStart from PodcastPreferences.
     */
    PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Accent for play, pause, previous, next and the time and title texts; replaced by
     * applyColorTheme.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyColorTheme derives it
     * from the accent.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Last toolbar swatch color, applied to the controls' background in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * String id of the app label used when share text would be empty; -1 until onCreate looks it
     * up once.
     */
    int defaultAppNameId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Request code for the WRITE_SETTINGS screen; onActivityResult resumes the pending sound
     * request when it returns with this code.
     */
    private static final int SET_SYSTEM_SETTING_REQUEST = 50;

    /**
     * Set by onServiceConnected and nulled in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind in flight so onStart does not bind twice before the connection
     * arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context and share entries; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Kept from onCreateOptionsMenu so the refresh action can be started or hidden later; null
     * when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The screen's playlist; replaced by the manager's broadcasts and, in onServiceConnected, by
     * the service's own object when both are the same list.
     */
    private Playlist playlist;

    /**
     * At most one sync task is referenced; refreshCacheStates cancels the previous one and onStop
     * cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set when the cache service connects; cacheBound is cleared on disconnect and in onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Obtained in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    private ActiveTask session;


    /**
     * View caches filled lazily by their setters; onStop clears titleView and progressBar, and
     * playTrack clears titleView, so they are looked up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Content view of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its subviews.
     */
    private View trackInfoView;
    private boolean pausedForRetain;

    /**
     * Last title set through setTrackTitle; compared with no_track by several handlers and saved
     * in the instance state.
     */
    private String statusText;


    private static boolean sAudioEnabled = true;

    /**
     * Phase of the next blink tick; flipped by the blinker's runnable.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread
     * even when a background task's callback posts them.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track from the launching intent's AutoPlayTrack extra, -1 for none; played once when both
     * playlist and service are present.
     */
    private int autoPlayTrack = -1;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // On connect the service reference is stored and the controls refreshed, since onStart's
        // own call ran before the service existed.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service holds a nonempty list that is the same list as the screen's, the
            // screen adopts the service's object so both share current index and state. If the
            // service has no list or an empty one, it takes the screen's list. A different
            // nonempty list is left playing.
            boolean customPlaylist = false;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    customPlaylist = playlist.isSamePlaylist(serviceList);
                    if (customPlaylist) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play runs here when the playlist was ready before the service connected;
                // refreshPlaylistView covers the other order. Unlike there, this path plays
                // without checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // Icons follow the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // The cache service first merges audio_cache.dat, is then pointed at this screen's
            // Audio542343_cache.dat, and only then are the rows reconciled.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio542343_cache.dat");
            refreshCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            session = null;
        }
    };

    /**
     * Blink step: each tick flips the time view between visible and invisible; stopBlinking forces
     * it back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                    View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * One-second progress loop: reads the service position, updates the bar and time, and reposts
     * itself only while the service plays, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        progressBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds a row's context menu. Each item's id is the row index and its group id picks the
     * action in onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * The ringtone entry appears only on devices with a phone radio, and an invalid index leaves
     * the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        String header = getString(R.string.audio_context_menu_title);
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                header = audioItem.title;
                menu.setHeaderTitle(header);
                menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(header);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A row tap plays the tapped track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = buildEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and plays its
     * current index; previous and next go through the service only when it holds this playlist,
     * and otherwise just move the screen playlist's cursor and redraw. Shuffle toggles between its
     * two modes and repeat cycles through three, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                // The playlist's current index, or 0 without a playlist.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = buildEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the row index and the group id the action; id -1 or an unknown group
     * goes to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: {
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(index);

                    if (aItem != null) {
                        aItem.type.isLiveStream();
                        // Track info: the item is parked in pendingTrackInfoItem and showing the
                        // progress dialog makes onPrepareDialog start the matching fetch.
                        pendingTrackInfoItem = aItem;
                        showDialog(ID_PROGRESS_DIALOG);
                    }
                }
                break;
            }

            case 1: {
                if (ringtoneMenuEnabled) {
                    // Sound types pass two stages: WRITE_SETTINGS on API 23 and later, then
                    // storage permission. Each stage stores the request code and index so the next
                    // one can resume.
                    boolean writePermissionRequired = !canWriteSystemSettings();
                    if (writePermissionRequired) {
                        requestWriteSettingsPermission(1, index);
                    } else {
                        setAsSoundWithPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    boolean writePermissionRequired = !canWriteSystemSettings();
                    if (writePermissionRequired) {
                        requestWriteSettingsPermission(2, index);
                    } else {
                        setAsSoundWithPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    boolean writePermissionRequired = !canWriteSystemSettings();
                    if (writePermissionRequired) {
                        requestWriteSettingsPermission(3, index);
                    } else {
                        setAsSoundWithPermission(3, index);
                    }
                }
                break;
            }

            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem menuAudioItem = playlist.getItem(index);
                        if (menuAudioItem != null) {
                            String shareText = buildNowPlayingText(menuAudioItem);
                            // Falls back to the app's label when the built text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    AppLabels.getLabel(this, defaultAppNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Download: queued through the bound cache service, or sent as a DOWNLOAD intent that
            // starts the service when it is not bound; live streams and non-cacheable items are
            // skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem downloadAudioItem = playlist.getItem(index);
                    if (downloadAudioItem != null && downloadAudioItem.isCacheable()
                            && !downloadAudioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueue(downloadAudioItem.uri);
                        } else {
                            Intent intent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.sada_najran.extra.FROM_URI", downloadAudioItem.uri);
                            intent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelAudioItem = playlist.getItem(index);
                    if (cancelAudioItem != null) {
                        audioCacheService.cancelDownload(cancelAudioItem.uri);
                    }
                }
                break;
            }

            case 19: {
                // Delete the downloaded file, through the bound service or a DELETE intent that
                // starts it.
                if (playlist != null) {
                    AudioItem deleteAudioItem = playlist.getItem(index);
                    if (deleteAudioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownloaded(deleteAudioItem.uri);
                        } else {
                            Intent intent = new Intent("com.selratia.sada_najran.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.sada_najran.extra.FROM_URI", deleteAudioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(index);
                String eventName = buildEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            // Download then play: a PendingIntent for AudioService's PLAY action carries the
            // index, playlist id, manager prefix, title and a second PendingIntent that reloads
            // the playlist file, and it is handed to the cache service as the autoplay intent. The
            // two PendingIntents use separate RequestCodes.next() codes so they stay distinct.
            case 11: {
                if (playlist != null) {
                    AudioItem playAudioItem = playlist.getItem(index);
                    if (playAudioItem != null && playAudioItem.isCacheable()
                        && !playAudioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist addPlaylist = playlist;
                        String title = playAudioItem.title;

                        Intent requestIntent = new Intent("com.selratia.sada_najran.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                        requestIntent.putExtra("com.selratia.sada_najran.extra.TRACK_INDEX", index);
                        requestIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
                        if (addPlaylist != null) {
                            requestIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_ID",
                                addPlaylist.id);
                        }
                        requestIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio542343_PlaylistManager.getActionPrefix());

                        boolean validTitle = (title != null && !title.isEmpty());
                        if (validTitle) {
                            requestIntent.putExtra("com.selratia.sada_najran.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio542343_PlaylistManager.createLoadIntent(this,
                            "Audio542343_playlist.json");
                        requestIntent.putExtra("com.selratia.sada_najran.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this,
                                requestCode, requestIntent, 0);
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playAudioItem.uri, false, true, pending);
                            } else {
                                String url = playAudioItem.uri;
                                Intent intent = new Intent("com.selratia.sada_najran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.sada_najran.extra.FROM_URI", url);
                                intent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY", true);
                                intent.putExtra("com.selratia.sada_najran.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            String eventName = buildEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Pause (16), stop (17) and restart (18) act on the player only when the row is the
            // current track of the list the service holds.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean controlsMatch = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));
                    if (controlsMatch) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean controlsMatch = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));
                    if (controlsMatch) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18: {
                if (audioService != null && playlist != null) {
                    boolean controlsMatch = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));
                    // Restart seeks to 0 when the row is the one playing; in both branches a bound
                    // cache service has the row uri's saved progress set to 0, and the rows redraw
                    // when anything was reset.
                    boolean refreshList = false;
                    if (controlsMatch) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refreshList = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refreshList = true;
                        }
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542343_activity_title);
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
        // Parent navigation is offered only when themeChecker.hasTheme reports "material" for this
        // activity.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the WRITE_SETTINGS screen: if the grant is now held and a request is pending,
     * the storage-permission stage continues with the stored code and index; otherwise the pending
     * pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        if (requestCode == SET_SYSTEM_SETTING_REQUEST) {
            boolean granted = canWriteSystemSettings();
            if (granted) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the controls and the list, restores dialog and refresh state from the bundle, takes
     * AutoPlayTrack on a fresh launch, and starts getting a playlist. Services are bound later in
     * onStart, so the playlist and the service can become ready in either order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542343_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) as inflated id lets the inflated layout keep its own root id.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other controls only
        // get this activity as click listener.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size, so updates skip a full relayout.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as unset; it is looked up once.
        if (defaultAppNameId == -1) {
            defaultAppNameId = AppLabels.getLabelId(this);
        }
        boolean showing;
        // Restores the track-info state; a pending fetch item counts as showing, so the load below
        // drops the age limit while a dialog is being restored.
        if (savedInstanceState != null) {
            showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showing = true;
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
            // The refresh flags come from the bundle so a refresh running across recreation keeps
            // its action state.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showing = false;
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so recreation does not play it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // Unless its manager is loading it, an expandable list is loaded in the background. A
        // fixed list is built right away from the resource arrays.
        if (!Audio542343_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio542343_track_types, R.array.Audio542343_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh entry in the options menu.
                needRefreshAction = true;
                boolean checkPlaylistAge = (!showingTrackInfo && !showing);
                // reload when older than one day, unless a track info dialog is being restored
                startPlaylistLoad(checkPlaylistAge ? 86400000L : 0L);
            } else {
                // Built from the four resource arrays with the same id, modes and owner class that
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio542343/playlist_983675_841869_542343";
                Playlist.PlaylistExpander expandingPlaylist = expander.addTracks(this,
                    R.array.Audio542343_track_files,
                    R.array.Audio542343_track_titles,
                    R.array.Audio542343_track_descriptions,
                    R.array.Audio542343_track_types);

                expandingPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
                expandingPlaylist.shuffleMode = getShuffleMode();
                expandingPlaylist.repeatMode = getRepeatMode();
                expandingPlaylist.ownerClassName = getClass().getName();

                // The fixed list exists at once, so the view is filled without waiting for a
                // broadcast.
                playlist = expandingPlaylist.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is loading, a fresh launch only sets the flags, as restored ones
            // came from the bundle; the running load's broadcast installs the list.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                    R.array.Audio542343_track_types, R.array.Audio542343_track_files);
                playlistExpandable = needRefreshAction;
            }

            // An expansion already running shows the refresh action, deferred until the menu
            // exists.
            if (Audio542343_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyColorTheme(-1);
    }

    /**
     * Creates the two managed dialogs; onPrepareDialog fills them on every show. Closing the
     * track-info dialog by its button or by cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ID_TRACK_INFO_DIALOG: {
                trackInfoView = (View)LayoutInflater.from(Audio542343.this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio542343.this)
                        .a(R.string.track_info_dialog_title)
                        .a(trackInfoView)
                        .a(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .a(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .a();
            }

            case ID_PROGRESS_DIALOG: {
                ProgressDialog progress = new ProgressDialog(Audio542343.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the item; removeDialog runs only when a
                // task was running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ID_PROGRESS_DIALOG);
                        }
                    }
                });
                return progress;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu. The share entry is pinned to the action bar with its icon, or
     * removed when hidden. The refresh entry stays only when needRefreshAction, and a refresh
     * requested before the menu existed is started once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = (MenuItem) menu.findItem(R.id.share);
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
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * itemHandled records which option ran; only OPTION_NONE passes the item to the superclass, so
     * the shuffle entries, which leave OPTION_NONE, and unknown ids reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int OPTION_NONE = 0;
        final int OPTION_GOTO_CURRENT_TRACK = 1;
        final int OPTION_REFRESH = 2;
        final int OPTION_SHARE = 4;
        final int OPTION_STOP = 8;

        final int OPTION_REPEAT_MODE_SINGLE = 0x40;
        final int OPTION_REPEAT_MODE_ALL = 0x80;
        final int OPTION_REPEAT_MODE_OFF = 0x100;

        int itemHandled = OPTION_NONE;

        String nowPlayingText;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                itemHandled = OPTION_GOTO_CURRENT_TRACK;
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                itemHandled = OPTION_STOP;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                itemHandled = OPTION_NONE;
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                itemHandled = OPTION_NONE;
                break;
            }

            case R.id.repeat_mode_off: {
                itemHandled = OPTION_REPEAT_MODE_OFF;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                } else {
                    // Clearing the bit returns itemHandled to OPTION_NONE (0x100 and not 0x100 is
                    // 0), so without a playlist the item is passed to the superclass; the two
                    // repeat cases below do the same with 0x40 and 0x80.
                    itemHandled &= ~OPTION_REPEAT_MODE_OFF;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                itemHandled = OPTION_REPEAT_MODE_SINGLE;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                } else {
                    itemHandled &= ~OPTION_REPEAT_MODE_SINGLE;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                itemHandled = OPTION_REPEAT_MODE_ALL;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                } else {
                    itemHandled &= ~OPTION_REPEAT_MODE_ALL;
                }
                break;
            }

            case R.id.refresh: {
                itemHandled = OPTION_REFRESH;
                // The scroll position is saved before the list is rebuilt so refreshPlaylistView
                // can return to it.
                savePlaylistPosition();
                expandPlaylist();
                String eventName = buildEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            // Prefers the service's now-playing text when it has a track, adding the uri for
            // remote items; otherwise builds text from the playlist's current item; an empty
            // result falls back to the app label.
            case R.id.share: {
                itemHandled = OPTION_SHARE;
                nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem aItem = audioService.getCurrentItem();
                    if (aItem != null && aItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += aItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                        AppLabels.getLabel(this, defaultAppNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                break;
            }
        }
        boolean result = true;
        if (itemHandled == OPTION_NONE) {
            if (!super.onOptionsItemSelected(item)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Scroll position, player state and current index are saved on every pause.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistPosition();

        pausedForRetain = false;
    }

    /**
     * For the track-info dialog, each section (artist, album, year, stream info, description)
     * shows only when its text is nonempty. For the progress dialog, the right metadata task
     * starts for pendingTrackInfoItem: stream metadata for live streams with a new url, asset
     * metadata from the APK, or remote metadata by uri. A missing item closes the dialog with a
     * toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_TRACK_INFO_DIALOG: {
                // Nothing is filled unless showingTrackInfo is set and the dialog's view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView subView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (subView != null) {
                        // An empty or null title shows track_has_no_title instead.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        subView.setText(text);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    subView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean showArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (showArtist) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (subView != null) {
                            subView.setText(trackInfoArtist);
                            subView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (subView != null) {
                            subView.setVisibility(View.GONE);
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.album_heading);
                    View lineView = trackInfoView.findViewById(R.id.album_line);
                    subView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean showAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (showAlbum) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (subView != null) {
                            subView.setText(trackInfoAlbum);
                            subView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (subView != null) {
                            subView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    subView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean showYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (showYear) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (subView != null) {
                            subView.setText(trackInfoYear);
                            subView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (subView != null) {
                            subView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    subView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean showShoutcast = (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0);
                    if (showShoutcast) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (subView != null) {
                            subView.setText(trackInfoShoutcast);
                            subView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (subView != null) {
                            subView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    subView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean showDescription = (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0);
                    if (showDescription) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (subView != null) {
                            subView.setText(trackInfoDescription);
                            subView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out; an immediate scrollTo would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (subView != null) {
                            subView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case ID_PROGRESS_DIALOG: {
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams are fetched unless the url equals lastBadHtml; then the dialog
                    // opens with an empty result and shows only the title.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            TrackInfoResultCallback callback = new TrackInfoResultCallback(this, audioItem);

                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});

                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;

                        TrackInfoCallback callback = new TrackInfoReadyCallback43(this, audioItem);
                        // Assets are opened inside the playlist folder when one is set: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback, new TrackInfoErrorTask(this));
                            metadataTask = task;
                            try {
                                String fileName = audioItem.uri;
                                String dirName = (playlist != null) ? playlist.folder : null;
                                boolean fileFound = (dirName != null && !"".equals(dirName));
                                if (fileFound) {
                                    fileName = dirName + "/" + fileName;
                                }
                                AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // An asset that cannot be opened abandons the fetch and posts the
                                // fallback task to the main thread.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback, new TrackInfoErrorTask(this));
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Removal is posted so it runs after the current prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_PROGRESS_DIALOG);
                                Toast.makeText(Audio542343.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is prepared; a repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu shuffleMenu = parentItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu repeatMenu = parentItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage-permission answer for request codes 1 to 3; the stored track index is used because
     * the callback carries only the code. A denial or an empty result array does nothing, and the
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionsString,
                                           int[] permissionsResult) {
        switch (requestCode) {
            case 1:
                if (permissionsResult.length > 0 && permissionsResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (permissionsResult.length > 0 && permissionsResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (permissionsResult.length > 0 && permissionsResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissionsString, permissionsResult);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A restarted screen with an expandable list: an EXPANDED status expands again, a SAVED status
     * reloads with the 86,400,000 ms (24 hour) limit, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio542343_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    startPlaylistLoad(86400000L);
                }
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
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, lastBadHtml, the dialog texts and
     * scroll offset, the refresh flags and the title. The offset is read live from the dialog's
     * scroll view and written only while the dialog shows, so otherwise onCreate reads the default
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString(BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollButton = trackInfoView.findViewById(R.id.scrollview);
            if (scrollButton != null) {
                trackInfoScrollY = scrollButton.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    /**
     * Binds the audio service with a START intent unless bound or binding, binds the cache service
     * unless bound, and registers the three receivers with LocalBroadcastManager, so only
     * broadcasts sent inside this app reach them. On the first start audioService is still null,
     * so the final updatePlayerControls shows the idle state until onServiceConnected refreshes
     * it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Context context = this;

            Intent audioIntent = new Intent("com.selratia.sada_najran.audio.action.START",
                null,
                context,
                AudioService.class);
            audioIntent.putExtra("com.selratia.sada_najran.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.sada_najran.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.sada_najran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.sada_najran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.sada_najran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.selratia.sada_najran.Audio542343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.sada_najran.Audio542343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.sada_najran.Audio542343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.sada_najran.Audio542343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.sada_najran.Audio542343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops cached views, so the next onStart binds and registers again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (!Audio542343_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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

        // titleView and progressBar are looked up again after the screen returns.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the controls' background alone; the text color becomes the
     * accent through applyColorTheme, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone
     * service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reconciles each row's cache record with the files on disk and the player state off the UI
     * thread, then redraws the list once if anything changed. owner must be set before execute,
     * because the task reads the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio542343 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            boolean iconsChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() && iconsChanged && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            Playlist syncPlaylist = this.owner.playlist;
            boolean iconsChanged = false;
            // Without a playlist or a bound cache service nothing is checked and iconsChanged
            // stays false.
            if (syncPlaylist == null || this.owner.audioCacheService == null) {
                if (this.owner.playlist != null) {
                    AudioCacheService cacheService = this.owner.audioCacheService;
                }
            } else {
                boolean cacheAudio = false;
                // cacheAudio decides whether existing files may be kept; downloadAudio whether
                // queued items may be started now.
                if (NetworkState.canUseCache()) {
                    cacheAudio = true;
                }
                boolean downloadAudio = false;
                if (NetworkState.isDownloadAllowed()) {
                    downloadAudio = true;
                }
                if (this.owner.audioService != null) {
                    boolean customPlaylist;
                    AudioItem aItem;
                    String key;
                    boolean currentItem;
                    // A row is the current one only when the service holds this list and the row
                    // matches its current item; otherwise rows are compared against
                    // AudioItem.empty().
                    if (owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist())) {
                        customPlaylist = true;
                    } else {
                        customPlaylist = false;
                    }
                    if (customPlaylist) {
                        aItem = this.owner.audioService.getCurrentItem();
                    } else {
                        aItem = AudioItem.empty();
                    }
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            key = audioItem.uri;
                            if (audioItem.isSameAs(aItem)) {
                                currentItem = true;
                            } else {
                                currentItem = false;
                            }
                            if (this.owner.audioCacheService.isContained(key)) {
                                CacheItem item = this.owner.audioCacheService.getItem(key);
                                CacheItem.CacheState cacheState;
                                // Pinned records are marked incomplete when caching is not allowed
                                // or the file is missing. A DOWNLOADED record is confirmed
                                // complete when the file exists and caching is allowed, otherwise
                                // reset to NONE, and either outcome counts as an icon change.
                                if (item.pinned) {
                                    boolean removeSavedCache = true;
                                    if (cacheAudio &&
                                        this.owner.hasCachedFile(key)) {
                                        removeSavedCache = false;
                                    }
                                    if (removeSavedCache) {
                                        this.owner.audioCacheService.setComplete(key, false);
                                        iconsChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheDownloaded = false;
                                    if (cacheAudio &&
                                        this.owner.hasCachedFile(key)) {
                                        cacheDownloaded = true;
                                    }
                                    if (cacheDownloaded) {
                                        this.owner.audioCacheService.setComplete(key, true);
                                    } else {
                                        this.owner.audioCacheService.setState(key,
                                            CacheItem.CacheState.NONE);
                                    }
                                    iconsChanged = true;
                                }
                                cacheState = item.state;
                                // Queued rows are enqueued again when downloading is allowed; a
                                // PLAYING or STREAMING record that is not the service's current
                                // item is marked STOPPED.
                                if (downloadAudio &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.enqueue(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!customPlaylist ||
                                        !currentItem) {
                                        this.owner.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        iconsChanged = true;
                                    }
                                }
                            }
                            // The current row follows the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other player state leaves the
                            // record as it is and moves on to the next row.
                            if (customPlaylist && currentItem) {
                                CacheItem.CacheState state;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setState(key, state);
                                iconsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playing states are left
                    // untouched.
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (this.owner.audioCacheService.isContained(key)) {
                                boolean clearCache = true;
                                CacheItem item = this.owner.audioCacheService.getItem(key);
                                if (item.pinned) {
                                    if (cacheAudio &&
                                        this.owner.hasCachedFile(key)) {
                                        clearCache = false;
                                    }
                                    if (clearCache) {
                                        this.owner.audioCacheService.setComplete(key, false);
                                        iconsChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAudio &&
                                        this.owner.hasCachedFile(key)) {
                                        clearCache = false;
                                    }
                                    if (!clearCache) {
                                        this.owner.audioCacheService.setComplete(key, true);
                                    } else {
                                        this.owner.audioCacheService.setState(key,
                                            CacheItem.CacheState.NONE);
                                    }
                                    iconsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean reaches onPostExecute, which redraws only when it is true and the task
            // was not cancelled.
            Boolean result = new Boolean(iconsChanged);
            return result;
        }
    }

}
