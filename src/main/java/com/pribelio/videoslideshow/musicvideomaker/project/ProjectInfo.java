/*
 * Holds the summary of one saved project: its file name, format version, display name, cover path,
 * timestamps and duration. Gson reads and writes it under the short JSON keys, and Android can
 * pass it between components as a Parcel. ProjectManager builds these from scanned files and keeps
 * them in a map keyed by file name. It writes that map's values as a JSON array to the hidden
 * cache file.
 */
package com.pribelio.videoslideshow.musicvideomaker.project;

import android.os.Parcel;
import android.os.Parcelable;

import com.torletro.util.CommonUtils;
import com.google.gson.annotations.SerializedName;

public class ProjectInfo implements Parcelable {


    /**
     * Key into ProjectManager's map and the name of the project file inside the projects folder;
     * it is final, so an info never moves to another file.
     */
    @SerializedName("file")
    public final String fileName;

    @SerializedName("version")
    public long version;

    @SerializedName("name")
    public String name;

    @SerializedName("cover")
    public String cover;

    @SerializedName("modified")
    public long modified;

    @SerializedName("created")
    public long created;

    /**
     * Package-private, so only this package can change it; ProjectManager fills it from
     * ProjectEditor.getDuration on each scan and save.
     */
    @SerializedName("duration")
    long duration;


    ProjectInfo(String fileName, long version, String name, String cover, long modified, long created, long duration) {
        this.fileName = fileName;
        this.version = version;
        this.name = name;
        this.cover = cover;
        this.modified = modified;
        this.created = created;
        this.duration = duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(fileName);
        parcel.writeLong(version);
        parcel.writeString(name);
        parcel.writeString(cover);
        parcel.writeLong(modified);
        parcel.writeLong(created);
        parcel.writeLong(duration);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProjectInfo) {
            if (this == obj) {
                return true;
            }
            ProjectInfo that = (ProjectInfo) obj;
            // Equal only when all seven fields match; String fields go through
            // CommonUtils.isEqual, numbers through ==.
            return CommonUtils.isEqual(this.fileName, that.fileName)
                    && this.version == that.version
                    && CommonUtils.isEqual(name, that.name)
                    && CommonUtils.isEqual(cover, that.cover)
                    && modified == that.modified
                    && this.created == that.created
                    && duration == that.duration;
        }
        return false;
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild instances and arrays on the
     * receiving side.
     */
    public static final Creator<ProjectInfo> CREATOR

            = new Creator<ProjectInfo>() {
        public ProjectInfo createFromParcel(Parcel in) {
            return new ProjectInfo(in);
        }

        public ProjectInfo[] newArray(int size) {
            return new ProjectInfo[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote.
     */
    private ProjectInfo(Parcel in) {
        fileName = in.readString();
        version = in.readLong();
        name = in.readString();
        cover = in.readString();
        modified = in.readLong();
        created = in.readLong();
        duration = in.readLong();
    }
}
