/*
 * Holds MediaStore metadata for one image, video or audio entry and passes it between components
 * as a Parcelable. Items are built through createImage, createVideo and createAudio. Each factory
 * picks one of three private constructors, which zero or null the fields its kind does not use and
 * then delegate to the full constructor. The parcel constructor reads values in exactly the order
 * writeToParcel writes them, so a field added to one must be added to the other at the same
 * position. getUri and getAlbumArtUri build content URIs from id, kind and albumId.
 */
package com.pribelio.videoslideshow.musicvideomaker.libraries;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * Meta-data for an image, video or audio item provided by {@link MediaStore}
 */

public class MediaItem implements Parcelable {

    /**
     * One of the MediaKind constants (1 image, 2 video, 3 audio). getUri, getAlbumArtUri and
     * toString branch on it.
     */
    public final int kind;
    /**
     * MediaStore row id. A negative id makes getUri return null.
     */
    public final long id;
    public final long size;
    public final long duration;
    public final String name;
    public final String title;
    public final String path;
    public final String album;
    public int height;
    public int width;
    public int rotation;
    public long dateTaken;
    /**
     * When the photo or video was taken, in ms (MediaStore's date taken): the picker's date order.
     * It is not parcelled.
     */
    public long captureTime;
    /**
     * Image and video items get 0 here. Only audio items use it, to build the album-art URI.
     */
    private final long albumId;
    private final String artist;

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * The read order must match writeToParcel field for field. One mismatch shifts every later
     * value into the wrong field.
     */
    protected MediaItem(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.name = in.readString();
        this.path = in.readString();
        this.height = in.readInt();
        this.width = in.readInt();
        this.duration = in.readLong();
        this.dateTaken = in.readLong();
        this.rotation = in.readInt();
        this.artist = in.readString();
        this.albumId = in.readLong();
        this.album = in.readString();
        this.size = in.readLong();
        // The stored int is kind minus one and is used as an index into MediaKind.values(). IMAGE
        // is written as 0 and reads back as values()[0] = 1.
        this.kind = MediaKind.values()[in.readInt()];
    }

    /**
     * Required by Parcelable. It rebuilds items through the parcel constructor.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * Every other constructor delegates here. captureTime is not among its arguments, so it stays
     * 0.
     */
    private MediaItem(int kind, long id, String title, String name, String path,
                      long duration, long size, int width, int height, int rotation,
                      long dateTaken, String artist, long albumId, String album) {
        this.kind = kind;
        this.id = id;
        this.title = title;
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.size = size;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.dateTaken = dateTaken;
        this.artist = artist;
        this.albumId = albumId;
        this.album = album;
    }

    /**
     * Used for videos. The album fields default to 0 and null.
     */
    private MediaItem(int kind, long id, String title, String name, String path,
                      int width, int height, long duration, long dateTaken, int rotation,
                      long size, String artist) {
        this(kind, id, title, name, path, duration, size, width, height, rotation,
            dateTaken, artist, 0, null);
    }

    /**
     * Used for images. It matches the video shape except that dateTaken is also 0.
     */
    private MediaItem(int kind, long id, String title, String name, String path,
                      int width, int height, long duration, int rotation,
                      long size, String artist) {
        this(kind, id, title, name, path, duration, size, width, height, rotation,
            0, artist, 0, null);
    }

    /**
     * Used for audio. Size, width, height and rotation are 0, and artist is null.
     */
    private MediaItem(int kind, long id, String title, String name, String path,
                      long duration, long dateTaken,
                      long albumId, String album) {
        this(kind, id, title, name, path, duration, 0, 0, 0, 0,
            dateTaken, null, albumId, album);
    }

    /**
     * There is no dateTaken argument, so images start with dateTaken 0 unless the public field is
     * set afterwards.
     */
    public static MediaItem createImage(long id, String title, String name, String path,
                                        int width, int height, long duration, int rotation,
                                        long size, String artist) {
        return new MediaItem(MediaKind.IMAGE,
            id, title, name, path, width, height, duration, rotation, size, artist);
    }

    public static MediaItem createVideo(long id, String title, String name, String path,
                                        int width, int height, long duration,
                                        long dateTaken, int rotation, long size, String artist) {
        return new MediaItem(MediaKind.VIDEO,
            id, title, name, path, width, height, duration, dateTaken, rotation, size, artist);
    }

    public static MediaItem createAudio(long id, String title, String name, String path,
                                        long duration, long dateTaken,
                                        long albumId, String album) {
        return new MediaItem(MediaKind.AUDIO, id, title, name, path, duration, dateTaken, albumId, album);
    }

    /**
     * Appends the id to the external-content URI for the item's kind. A video with id 42 becomes
     * VIDEO_URI/42. A negative id, or a kind outside the three constants, gives null.
     */
    public final Uri getUri() {
        Uri uri = null;
        if (this.id >= 0) {
            if (this.kind == MediaKind.IMAGE) {
                uri = Uri.withAppendedPath(IMAGE_URI, String.valueOf(id));
            } else if (this.kind == MediaKind.VIDEO) {
                uri = Uri.withAppendedPath(VIDEO_URI, String.valueOf(id));
            } else if (this.kind == MediaKind.AUDIO) {
                uri = Uri.withAppendedPath(AUDIO_URI, String.valueOf(id));
            }
        }
        return uri;
    }

    /**
     * Album art is keyed by albumId, so only audio items get a URI. Images and videos return null.
     */
    public final Uri getAlbumArtUri() {
        if (this.kind == MediaKind.AUDIO) {
            return Uri.withAppendedPath(ALBUM_ART_URI, String.valueOf(this.albumId));
        }
        return null;
    }

    /**
     * At rotation 90 or 270 the check is width > height; at any other rotation it is height >
     * width. Equal sides return false in both cases. For example, 1080x1920 at rotation 0 gives
     * true.
     */
    public final boolean isLandscape() {
        if (rotation == 270 || rotation == 90) {
            return width > height;
        }
        return height > width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeInt(this.height);
        dest.writeInt(this.width);
        dest.writeLong(this.duration);
        dest.writeLong(this.dateTaken);
        dest.writeInt(this.rotation);
        dest.writeString(this.artist);
        dest.writeLong(this.albumId);
        dest.writeString(this.album);
        dest.writeLong(this.size);
        dest.writeInt(this.kind - 1);
    }

    @Override
    public String toString() {
        // Audio items add duration, title, dateTaken and albumId after the name. Other kinds show
        // only the name.
        if (this.kind == MediaKind.AUDIO) {
            return this.name + ", " + duration + ", " + title + ", " + dateTaken + ", " + albumId;
        }
        return this.name;
    }

    /**
     * Int constants used in place of an enum. values() returns a copy of ALL_KINDS, and its order
     * IMAGE, VIDEO, AUDIO is what the parcel read indexes into. Reordering it changes how
     * parcelled kinds read back.
     */
    public static final class MediaKind {

        public final static int IMAGE = 1;
        public final static int VIDEO = 2;
        public final static int AUDIO = 3;

        private final static int[] ALL_KINDS = new int[]{
            IMAGE, VIDEO, AUDIO
        };

        protected MediaKind() {
        }

        public static int[] values() {
            return ALL_KINDS.clone();
        }
    }
}
