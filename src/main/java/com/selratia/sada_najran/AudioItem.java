package com.selratia.sada_najran;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, so the screens can keep it in a Bundle and hand it to
 * SetRingtoneService in an intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in the screens' {@code _track_types} arrays by its code.
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET("asset"),
        /** A file served by URL. */
        REMOTE("remote"),
        /** A live stream served by URL (a radio station); it has no end and no fixed file. */
        LIVE_STREAM("stream"),
        /** A playlist file (M3U) served by URL; expanding the playlist replaces it by its tracks. */
        PLAYLIST("playlist");

        public final String code;

        TrackType(String code) {
            this.code = code;
        }

        /**
         * A null or unknown code throws IllegalArgumentException rather than returning null.
         */
        public static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type code: " + code);
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its fields are public, so a change made through one empty() caller shows in every other.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no track" item; callers compare it by reference. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both are the same track (or both null). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; one null and one item are not.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same kind, address and title. */
    public boolean isSameAs(AudioItem other) {
        // Two null uris or titles count as equal. Description, album, artist and year are not
        // compared.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** Served by URL, so shared text includes the address. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type goes by its constant name, not its code, and is read back with valueOf. A null
        // type cannot be parcelled.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written. All reads must keep the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
