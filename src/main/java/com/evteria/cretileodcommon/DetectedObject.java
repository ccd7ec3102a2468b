/*
 * Carries one detection between processes as a Parcelable. writeToParcel writes title, confidence,
 * top, left, bottom, right in that order, and the Parcel constructor reads them back in the same
 * order through the main constructor, so a field added on one side must be added on the other at
 * the same place.
 */
package com.evteria.cretileodcommon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One detection as the client receives it: the label, the confidence in thousandths and the box in
 * camera frame pixels.
 */
public class DetectedObject implements Parcelable {
    public String title;
    public int confidence;
    public int top;
    public int left;
    public int bottom;
    public int right;

    public DetectedObject(String title, int confidence, int top, int left, int bottom, int right) {
        this.title = title;
        this.confidence = confidence;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    protected DetectedObject(Parcel in) {
        this(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(confidence);
        dest.writeInt(top);
        dest.writeInt(left);
        dest.writeInt(bottom);
        dest.writeInt(right);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this public static field by name to rebuild instances and arrays on the
     * receiving side.
     */
    public static final Creator<DetectedObject> CREATOR = new Creator<DetectedObject>() {
        @Override
        public DetectedObject createFromParcel(Parcel in) {
            return new DetectedObject(in);
        }

        @Override
        public DetectedObject[] newArray(int size) {
            return new DetectedObject[size];
        }
    };
}
