/*
 * Holds one playlist track and decides how it may be used: played from assets, downloaded into the
 * cache, or shared as a link. Items are passed between components as Parcelables, written and read
 * back in a fixed field order. Identity is by uri, with one shared empty item that never matches
 * anything.
 */
package com.cymelin.alghayte;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its texts, its uri and the kind of track it is. An "asset" track's uri
 * is a file name under the playlist's asset folder; the other kinds hold an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named in lower case by the playlists' track_types arrays.
     */
    public enum TrackType {
        /** A file bundled under assets/folder/. */
        ASSET,
        /** A remote audio file. */
        URL,
        /** A live stream. */
        STREAM,
        /** An RSS feed, expanded into one URL track per enclosure. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Trims and upper-cases with Locale.US, so " Podcast " gives PODCAST under any device
         * locale; an unknown name makes valueOf throw IllegalArgumentException.
         */
        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Its type is URL, but isSameAs excludes it by reference, so its uri never matches another
     * item's.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item"; it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file the cache may download; live streams never end, so they are not. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    public boolean isShareableLink() {
        return !isAsset() && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Compares uris only, so two items with different titles but one uri count as the same; a null
     * uri on this item never matches.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && uri != null
                && uri.equals(other.uri);
    }

    /**
     * A null first item gives false here, and isSameAs handles a null second item.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel: uri, title, description, type name, then
        // artist, album, year; type must not be null or name() throws.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the written order.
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
