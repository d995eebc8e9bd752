/*
 * An item describing one playlist track: its location, display text and source kind. It can be
 * sent through an Android Parcel, where the Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, with the type carried as its enum name. There are two notions
 * of sameness: isSameTrack compares only urls, loosely, while equals compares all seven fields
 * exactly, and hashCode is kept in step with equals. The builder and the constructor set only url,
 * title, description and type, so artist, album and year stay null until assigned directly.
 */
package com.IxneNo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is (url), what it is called, and what kind of source
 * it is. For a LOCAL_ASSET the url is the asset's file name inside the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source a track plays from. The track types resource array holds these
     * constants' names.
     */
    public enum ItemType {
        /** A file shipped in the app's assets. */
        LOCAL_ASSET,
        /** A file on the device. */
        LOCAL_FILE,
        /** A file on a server, which can be downloaded. */
        REMOTE_FILE,
        /** A live stream. */
        STREAM;

        /** Returns true for a live stream. */
        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * For LOCAL_ASSET this is a name relative to the playlist folder; for the other types
     * AudioService hands it unchanged to MediaPlayer.setDataSource as a path or URL.
     */
    public String url;
    public String title;
    public String description;
    /**
     * Neither the constructor nor the builder sets artist, album or year; only parcelling, equals
     * and hashCode touch them here.
     */
    public String artist;
    public String album;
    public String year;
    public ItemType type;

    AudioItem(String url, String title, String description, ItemType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads an item written by writeToParcel.
     */
    protected AudioItem(Parcel in) {
        // The read order must match writeToParcel field for field, because a Parcel has no field
        // names and one swapped line would shift every later value.
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null name stands for a null type; ItemType.valueOf throws IllegalArgumentException for
        // a name that is not a constant.
        type = typeName != null ? ItemType.valueOf(typeName) : null;
    }

    /**
     * Returns an item with no url, title or type; it matches no track.
     */
    public static AudioItem empty() {
        // Because url is null, isSameTrack returns false for this item against any other item,
        // including another empty one.
        return new AudioItem(null, null, null, null);
    }

    /** Returns true for a remote file, which can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == ItemType.REMOTE_FILE;
    }

    /** Returns true for a remote file or a stream with a non-empty url. */
    public boolean hasUrl() {
        // Only the two network kinds count, so a LOCAL_FILE with a path returns false, and so does
        // a STREAM whose url is "".
        return (type == ItemType.REMOTE_FILE || type == ItemType.STREAM)
                && url != null && url.length() > 0;
    }

    /** Returns true for a file shipped in the app's assets. */
    public boolean isLocalAsset() {
        return type == ItemType.LOCAL_ASSET;
    }

    /**
     * Returns the url trimmed and without a trailing slash, for comparing urls; null stays null.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        // Example: " a/b/ " trims to "a/b/" and then loses the slash, giving "a/b". Only one
        // trailing slash is removed, so "a//" becomes "a/".
        String s = url.trim();
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Returns true when both items are there and their urls are the same after normalizeUrl,
     * ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.url == null || b.url == null) {
            return false;
        }
        // normalizeUrl cannot return null here because both urls were checked above. Example:
        // "A/B/" and "a/b" match.
        return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSameTrack, this compares every field. The type is compared by identity, which
        // is enough for enum constants.
        return EqualsHelper.isEqual(url, other.url)
                && EqualsHelper.isEqual(title, other.title)
                && EqualsHelper.isEqual(description, other.description)
                && EqualsHelper.isEqual(artist, other.artist)
                && EqualsHelper.isEqual(album, other.album)
                && EqualsHelper.isEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // These are the same fields equals compares, so equal items always hash equally. A null
        // field adds 0; an all-null item gets 31 to the seventh power wrapped to int, which is
        // 1742810335.
        Object[] fields = {url, title, description, artist, album, year, type};
        int hash = 1;
        for (Object field : fields) {
            hash = 31 * hash + (field != null ? field.hashCode() : 0);
        }
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels as its name so that null can be written as a null string.
        dest.writeString(type != null ? type.name() : null);
    }

    /**
     * Android rebuilds items from a Parcel through this public static CREATOR field, which the
     * Parcelable contract requires.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects a track's fields and builds the item.
     */
    public static class AudioItemBuilder {
        public String url;
        public String title;
        public String description;
        public ItemType type;

        /** Makes an item of the fields set. */
        public AudioItem build() {
            // Artist, album and year are not collected, so the built item has them null.
            return new AudioItem(url, title, description, type);
        }
    }
}
