/*
 * Carries a category's id and name, parsed from the ID and Name elements and kept package-private
 * so SimpleCategories can read them without getters. The Parcel order, id then name, must match
 * the private constructor.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A category reference inside a book record: just its id and name.
 */
public class SimpleCategory implements Parcelable {

    /**
     * Kept as a String, unlike the int ID of BookInfo, so it is passed on exactly as written in
     * the XML.
     */
    @XStreamAlias("ID") String id;
    @XStreamAlias("Name") String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    public SimpleCategory() {
    }

    private SimpleCategory(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<SimpleCategory> CREATOR = new Parcelable.Creator<SimpleCategory>() {
        public SimpleCategory createFromParcel(Parcel source) {
            return new SimpleCategory(source);
        }

        public SimpleCategory[] newArray(int size) {
            return new SimpleCategory[size];
        }
    };
}
