package com.mimelor.soundbird.finchsoundbird;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a local file, a web file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** What a track is; the words of the AudioNNNNNN_track_types arrays name these, in any case. */
    public enum TrackType {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named by a track_types entry; an unknown word is a plain file. */
        public static TrackType parse(String word) {
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return t;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String coverUrl;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no track", never null. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri is a file in the app's assets, relative to the playlist's folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A web file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** The uri is a web address worth sharing. */
    public boolean isWebLink() {
        return type == TrackType.URL || type == TrackType.LIVE_STREAM;
    }

    /** Whether the other item is the same track: same uri and type. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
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
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(coverUrl);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description,
                    type == null ? null : TrackType.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.coverUrl = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
