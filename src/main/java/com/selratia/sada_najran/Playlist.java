package com.selratia.sada_najran;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's ordered tracks, shared by the screen, its playlist manager and AudioService: the
 * current track, the shuffle and repeat modes that move it, and the last player state.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a user's "next", or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Where the playlist's tracks come from: the screen's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    /** Assets folder of the asset tracks; empty or null means the top of the assets. */
    public String folder;
    public String basePath;
    public String artworkPath;
    public String description;
    public String category;
    /** Class name of the screen that owns the playlist. */
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** Play order under SHUFFLE: the track index at each position. */
    private int[] shuffleOrder;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Whether the screen's arrays hold an expandable track (a playlist file by URL). */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.PLAYLIST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. The model keeps
     * no state shared between playlists, so there is nothing to clear.
     */
    public static void reset() {
    }

    public int size() {
        return items.size();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The key of the track at index (its URI), or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same playlist: the same id, whichever instance. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean isIdentical(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order for SHUFFLE, with the current track first. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            Collections.swap(order, 0, order.indexOf(currentIndex));
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
     * past the last track the playlist wraps under ALL_TRACKS and otherwise stays put. Returns
     * false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int positionOf(int index) {
        int[] order = playOrder();
        if (order == null) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        int[] order = playOrder();
        return order == null ? position : order[position];
    }

    /** State of a background job on a playlist; the managers cancel it from another thread. */
    abstract static class Job {

        public volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        synchronized void begin() {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
        }

        /** Ends a running job; a cancelled one stays cancelled. */
        synchronized void end(PlaylistLoader.LoaderState result) {
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = result;
            }
        }
    }

    /**
     * Builds a playlist from a screen's four parallel arrays (files, titles, descriptions, type
     * codes). Expanding replaces each playlist-file track (an M3U served by URL) by the tracks it
     * lists; the managers run it on their worker thread and may cancel it.
     */
    public static class PlaylistExpander extends Job {

        public String playlistId;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String basePath;
        public String artworkPath;
        public String description;
        public String category;

        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Adds the tracks of the screen's resource arrays (expanding any playlist file). */
        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /** Adds the tracks, fetching and reading each playlist file; a failed fetch fails the job. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            begin();
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromCode(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        readPlaylistFile(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                end(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                end(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * Reads an M3U file: each address line is a track, titled by the #EXTINF line before it
         * (else by the entry's title); a negative #EXTINF duration (unknown length) marks a live
         * stream, any other track is a remote file. Relative addresses resolve against the file's.
         */
        private void readPlaylistFile(String url, String entryTitle, String entryDescription) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String trackTitle = null;
                AudioItem.TrackType trackType = AudioItem.TrackType.REMOTE;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        trackType = line.substring(8).trim().startsWith("-")
                                ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(new URL(url), line).toString(),
                                TextUtils.isEmpty(trackTitle) ? entryTitle : trackTitle, entryDescription, trackType));
                        trackTitle = null;
                        trackType = AudioItem.TrackType.REMOTE;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public synchronized Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, title, items);
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.basePath = basePath;
            playlist.artworkPath = artworkPath;
            playlist.description = description;
            playlist.category = category;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files folder, with the time of saving, and
     * reads it back in two steps: load (after which timestamp is known), then getPlaylist.
     */
    public static class PlaylistLoader extends Job {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, a failed job when it is not a playlist. */
        public void load(Context context, String filename) throws IOException {
            begin();
            try {
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                e.printStackTrace();
                end(LoaderState.FAILED);
            } finally {
                end(LoaderState.FAILED);
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            begin();
            try {
                timestamp = System.currentTimeMillis();
                byte[] bytes;
                try {
                    bytes = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                end(LoaderState.FINISHED);
            } finally {
                end(LoaderState.FAILED);
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("basePath", playlist.basePath);
            json.put("artworkPath", playlist.artworkPath);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.code);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.fromCode(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
            playlist.folder = json.optString("folder", null);
            playlist.basePath = json.optString("basePath", null);
            playlist.artworkPath = json.optString("artworkPath", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            String source = json.optString("source", null);
            playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
