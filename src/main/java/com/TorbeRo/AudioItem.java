package com.TorbeRo;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's folder, a web file, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, read from the track-type names of the playlist arrays. */
    public enum Type {
        AUDIO, LIVE, PODCAST;

        /** Returns the type named by a track-type entry ("audio", "live", "podcast"); audio when unknown. */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return AUDIO;
        }

        public final boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String genre;
    public String comment;
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    /** True for a file under the playlist's folder in assets: a URI without a scheme. */
    public final boolean isAsset() {
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    public final boolean hasWebUri() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public final boolean isCacheable() {
        return hasWebUri();
    }

    /** Returns the last path segment of a URI, "" when there is none. */
    static String getTrackName(String uri) {
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equalsIgnoreCase(b.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(genre, other.genre) && ObjectUtils.equal(comment, other.comment)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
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
        out.writeString(album);
        out.writeString(genre);
        out.writeString(comment);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.genre = in.readString();
            item.comment = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
