/*
 * An Android IntentService that loads, expands and saves playlists on its worker thread, handling
 * one LOAD, EXPAND or SAVE intent at a time. Each step records a PlaylistStatus in a field and
 * also in shared preferences, so other components can query progress through the static helpers
 * without binding to the service. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved or error). A static current playlist links the actions: EXPAND and SAVE act on
 * whatever an earlier LOAD or EXPAND stored. CANCEL is handled in onStartCommand on the main
 * thread, which sets flags that the worker checks after loading or expanding.
 */
package com.selratia.sada_najran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542332_PlaylistManager
        extends IntentService {

    /**
     * Static, so it outlives a single service instance. Set by a successful load or expand or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread; volatile makes each write visible across the two.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not reset anywhere in this class, so later intents handled by the
     * same instance also see it.
     */
    private volatile boolean cancelled;

    public Audio542332_PlaylistManager() {
        super("Audio542332_PlaylistManager");
        // The field starts UNKNOWN. The persisted value read by getStatus is separate and keeps
        // whatever an earlier instance last wrote.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
     * extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.selratia.sada_najran.Audio542332.PlaylistManager.action.LOAD", null, context, Audio542332_PlaylistManager.class);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when loading neither fails nor is cancelled and the file passes the
     * age check. Otherwise it returns null after setting NOT_FOUND, ERROR_LOADING or STALE; on
     * cancellation it sets no status and leaves that to the caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load began.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before the
                    // start, age exceeds maxAge and the result is STALE.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // a positive max age rejects files that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, even after
     * the service has stopped. valueOf throws IllegalArgumentException if the stored string is not
     * a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.selratia.sada_najran.Audio542332.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.selratia.sada_najran.Audio542332.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio542332_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
     * error broadcast carrying the filename. Success sets SAVED and broadcasts PLAYLIST_SAVED with
     * that filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The new loader replaces this.loader, so onDestroy sees it. onDestroy skips
            // cancelling the loader while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendError(filename, null);
    }

    /**
     * commit writes synchronously, so a static getStatus call made right after this returns the
     * new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.selratia.sada_najran.Audio542332.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so receivers can tell which step failed.
     * Filename and playlist id are added only when non-null.
     */
    private void sendError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio542332_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper whether or not
     * the service is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call; every broadcast sent in this class depends
        // on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled on destroy unless the status is SAVING. A running expander
        // is cancelled either way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selratia.sada_najran.Audio542332.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
                // The default, 86,400,000 ms (one day), applies only when the extra is absent;
                // createLoadIntent passes 0.
                final long maxAge = intent.getLongExtra("com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra != null && !"".equals(stringExtra)) {
                    final Playlist loaded = loadPlaylist(stringExtra, maxAge);
                    // Cancellation is checked after loading. Any of the three flags yields
                    // CANCELLED_LOADING, even when a playlist was loaded, and that playlist is
                    // then not stored.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendError(stringExtra, null);
                    } else {
                        if (loaded != null) {
                            if (loaded != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // Stored so later EXPAND and SAVE intents act on this playlist.
                                Audio542332_PlaylistManager.currentPlaylist = loaded;
                                loadedIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", stringExtra);
                                loadedIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // Reached when nothing was loaded and there was no cancellation. The
                        // status sent is whatever loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME", stringExtra);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    return;
                }
                // Reached only for a null or empty filename.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.sendError(stringExtra, null);
            } else {
                if ("com.selratia.sada_najran.Audio542332.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    final Playlist playlist = Audio542332_PlaylistManager.currentPlaylist;
                    if (playlist != null) {
                        final String playlistId = playlist.id;
                        // Resource ids of four string arrays that are passed to the expander in
                        // the order files, titles, descriptions, track types.
                        final int intExtra = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int intExtra2 = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int intExtra3 = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int intExtra4 = intent.getIntExtra("com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String stringExtra2 = intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME");
                        // Saving needs the flag set and a filename that is not the empty string. A
                        // null filename passes this check and is then rejected in savePlaylist
                        // with ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        Playlist expanded;
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.sendError(null, playlist.id);
                            expanded = null;
                        } else if (playlist != null) {
                            final Resources resources = this.getResources();
                            expanded = null;
                            if (resources != null) {
                                // The expander takes its id and title from the current playlist
                                // and gets basePath, category, description and artworkPath copied
                                // over below.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (this.expander != null) {
                                    final String[] stringArray = resources.getStringArray(intExtra);
                                    final String[] stringArray2 = resources.getStringArray(intExtra2);
                                    final String[] stringArray3 = resources.getStringArray(intExtra3);
                                    final String[] stringArray4 = resources.getStringArray(intExtra4);
                                    final Playlist.PlaylistExpander playlistExpander = this.expander;
                                    playlistExpander.basePath = playlist.basePath;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artworkPath = playlist.artworkPath;
                                    expanded = playlistExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                                }
                            }
                        } else {
                            expanded = null;
                        }
                        // Checked before the result is examined, so a cancelled expand reports
                        // CANCELLED_EXPANDING instead of EXPANDED.
                        if (this.expander != null && this.expander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.sendError(null, playlistId);
                            return;
                        }
                        if (expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, as the broadcast is.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.selratia.sada_najran.Audio542332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces the current one, so a later SAVE
                                // writes the expanded version.
                                Audio542332_PlaylistManager.currentPlaylist = expanded;
                                expandedIntent.putExtra("com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, which
                                // overwrites the EXPANDED status set above.
                                this.savePlaylist(expanded, stringExtra2);
                                return;
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.sendError(null, playlistId);
                        }
                        return;
                    }
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, null);
                } else if ("com.selratia.sada_najran.Audio542332.PlaylistManager.action.SAVE".equals(action)) {
                    // SAVING is set here even when savePlaylist then rejects its inputs and moves
                    // straight to ERROR_SAVING.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(Audio542332_PlaylistManager.currentPlaylist, intent.getStringExtra("com.selratia.sada_najran.PlaylistManager.extra.FILENAME"));
                } else {
                    "com.selratia.sada_najran.Audio542332.PlaylistManager.action.CANCEL".equals(action);
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent would only reach it
        // after the intent now running had finished. The cancelled flag and loader state set here
        // are checked by the worker after load or expand returns.
        if (intent != null && "com.selratia.sada_najran.Audio542332.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // super still queues the intent, including CANCEL, and onHandleIntent takes no action for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
