/*
 * A parcelable track record whose constructor sets uri, title, description and type, while artist,
 * album and year stay null until assigned. The type alone decides how a track is handled: as an
 * asset, as remote, or as a cacheable episode. matches compares type, uri and title and ignores
 * the other fields. writeToParcel and CREATOR move the same seven strings in the same order, with
 * the type stored by its enum name.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file, a remote file, a live stream, a podcast feed or one of
 * its episodes.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; code is the name used in the screens' track_types arrays.
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE_STREAM("stream"),
        PODCAST("podcast"),
        EPISODE("episode");

        public final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named by code; an unknown code is a remote file.
         */
        public static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                // The match ignores case, so "Stream" gives LIVE_STREAM; a null code matches no
                // type and falls through to REMOTE.
                if (type.code.equalsIgnoreCase(code)) return type;
            }
            return REMOTE;
        }
    }

    /**
     * empty() hands out this one shared instance each time rather than a new one.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Podcast episodes can be downloaded to the cache.
     */
    public boolean isCacheable() {
        return type == TrackType.EPISODE;
    }

    /**
     * Every type but ASSET counts as remote, including live streams and podcast feeds.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Description, artist, album and year play no part; a null other never matches.
     */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * Two nulls count as the same, but one null and one item do not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        // The type goes in by name(), not code, because CREATOR reads it back with valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow writeToParcel's
            // order: uri, title, description, then type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
