/*
 * Holds the list of book files parsed from a "data" XML element whose "Book" children sit directly
 * inside it, and carries that list across Android parcels.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("data")
public class AllFilesResponse implements Parcelable {

    /**
     * Implicit collection: each Book element maps to one BookFile with no wrapping list element,
     * and the field has no initializer, so it stays null until set.
     */
    @XStreamImplicit
    @XStreamAlias("Book")
    private List<BookFile> books;

    public List<BookFile> getBooks() {
        return books;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(books);
    }

    public AllFilesResponse() {
    }

    protected AllFilesResponse(Parcel in) {
        this.books = in.createTypedArrayList(BookFile.CREATOR);
    }

    public static final Parcelable.Creator<AllFilesResponse> CREATOR = new Parcelable.Creator<AllFilesResponse>() {
        @Override
        public AllFilesResponse createFromParcel(Parcel source) {
            return new AllFilesResponse(source);
        }

        @Override
        public AllFilesResponse[] newArray(int size) {
            return new AllFilesResponse[size];
        }
    };
}
