/*
 * Pairs a book's Id with its File value, read from a Book XML element and carried across parcels
 * as two strings.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Book")
public class BookFile implements Parcelable {

    @XStreamAlias("Id")
    private String id;
    @XStreamAlias("File")
    private String file;

    public String getId() {
        return id;
    }

    public String getFile() {
        return file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is written before file, and the protected constructor reads them back in that same
        // order; changing one side without the other swaps the two values.
        dest.writeString(id);
        dest.writeString(file);
    }

    public BookFile() {
    }

    protected BookFile(Parcel in) {
        this.id = in.readString();
        this.file = in.readString();
    }

    public static final Parcelable.Creator<BookFile> CREATOR = new Parcelable.Creator<BookFile>() {
        @Override
        public BookFile createFromParcel(Parcel source) {
            return new BookFile(source);
        }

        @Override
        public BookFile[] newArray(int size) {
            return new BookFile[size];
        }
    };
}
