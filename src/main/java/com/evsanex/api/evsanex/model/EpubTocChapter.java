/*
 * Holds one table-of-contents entry of an EPUB book. It is built directly through its constructor
 * rather than parsed from the server's XML, which is why it has no XStream aliases. The key and
 * caption are parceled in that order and read back the same way.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of an EPUB table of contents: the key the EPUB engine opens and the caption shown.
 */
public class EpubTocChapter implements Parcelable {

    private String key;
    private String caption;

    /**
     * Both values are stored as given; nothing here checks them for null or empty.
     */
    public EpubTocChapter(String key, String caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.caption);
    }

    /**
     * Reads key first, then caption, to match writeToParcel.
     */
    protected EpubTocChapter(Parcel in) {
        this.key = in.readString();
        this.caption = in.readString();
    }

    public static final Parcelable.Creator<EpubTocChapter> CREATOR = new Parcelable.Creator<EpubTocChapter>() {
        @Override
        public EpubTocChapter createFromParcel(Parcel source) {
            return new EpubTocChapter(source);
        }

        @Override
        public EpubTocChapter[] newArray(int size) {
            return new EpubTocChapter[size];
        }
    };
}
