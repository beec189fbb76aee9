/*
 * Carries the short author reference parsed from a book's Author element. Unlike Author it has
 * setters, because Book fills it from a stored favorite. Id and name are parceled in that order
 * and must be read back in the same order.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The short author record carried by a book: id and name only.
 */
public class AuthorInfo implements Parcelable {

    @XStreamAlias("Id")
    private String id;

    @XStreamAlias("Name")
    private String name;

    /**
     * Used by Book.fromFavBook, which then fills the fields through the setters.
     */
    public AuthorInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    protected AuthorInfo(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<AuthorInfo> CREATOR = new Parcelable.Creator<AuthorInfo>() {
        @Override
        public AuthorInfo createFromParcel(Parcel source) {
            return new AuthorInfo(source);
        }

        @Override
        public AuthorInfo[] newArray(int size) {
            return new AuthorInfo[size];
        }
    };
}
