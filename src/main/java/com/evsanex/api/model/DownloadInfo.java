/*
 * Wraps a Formats object so XStream can parse it from the Formats child element. A Parcel carries
 * it as a nested object, written with writeParcelable and read back with the Formats class loader.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Content of a Download or Fragmentfile element: the per-format flags, read directly by
 * FullBookInfo.
 */
public class DownloadInfo implements Parcelable {

    /**
     * Starts with every flag 0, so an element without Formats lists no format.
     */
    @XStreamAlias("Formats") Formats formats = new Formats();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.formats, 0);
    }

    public DownloadInfo() {
    }

    private DownloadInfo(Parcel in) {
        // The class loader lets the Parcel find the Formats creator; the object read here replaces
        // the default one made by the field initialiser.
        this.formats = in.readParcelable(Formats.class.getClassLoader());
    }

    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
