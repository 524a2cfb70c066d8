package com.torletro.service.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to the converter service: the input video, the size of its output's shorter edge
 * (longEdge, as the service reads it), where the output goes (folder and file name prefix) and,
 * for a reverse, the source range in microseconds.
 */
public final class ConvertParams implements Parcelable {
    public String inputPath;
    public int longEdge;
    public String outputFolder;
    public String outputPrefix;
    public long startTime;
    public long endTime;

    public ConvertParams() {
    }

    private ConvertParams(Parcel in) {
        inputPath = in.readString();
        longEdge = in.readInt();
        outputFolder = in.readString();
        outputPrefix = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inputPath);
        dest.writeInt(longEdge);
        dest.writeString(outputFolder);
        dest.writeString(outputPrefix);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConvertParams> CREATOR = new Creator<ConvertParams>() {
        @Override
        public ConvertParams createFromParcel(Parcel in) {
            return new ConvertParams(in);
        }

        @Override
        public ConvertParams[] newArray(int size) {
            return new ConvertParams[size];
        }
    };
}
