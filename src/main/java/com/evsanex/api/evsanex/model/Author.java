/*
 * Holds one author as XStream reads it from the server's XML, where each alias names the element a
 * field is filled from, and carries it between Android components as a Parcelable. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them, because a Parcel keeps
 * no field names; a new field must go into both at the same position.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A catalogue author as listed per category section, with the data for the author card.
 */
public class Author implements Parcelable {

    @XStreamAlias("Id")
    private String id;

    @XStreamAlias("ShortName")
    private String shortName;

    @XStreamAlias("FullName")
    private String fullName;

    /**
     * Absolute url of the author's photo.
     */
    @XStreamAlias("Photo")
    private String photo;

    @XStreamAlias("Wiki")
    private String wiki;

    /**
     * Years are kept as text, as the server sends them; a missing one stays null.
     */
    @XStreamAlias("YearBorn")
    private String yearBorn;

    @XStreamAlias("YearDead")
    private String yearDead;

    /**
     * 1 when the author is shown in bold.
     */
    @XStreamAlias("Featured")
    private int featured;

    /**
     * Leaves every text null and featured at 0, so an author built here reads as not featured.
     */
    public Author() {
    }

    public String getId() {
        return id;
    }

    public String getShortName() {
        return shortName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPhoto() {
        return photo;
    }

    public String getWiki() {
        return wiki;
    }

    public String getYearBorn() {
        return yearBorn;
    }

    public String getYearDead() {
        return yearDead;
    }

    /**
     * Any value other than 1, including the default 0 when the Featured element is absent, counts
     * as not featured.
     */
    public boolean isFeatured() {
        return featured == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.shortName);
        dest.writeString(this.fullName);
        dest.writeString(this.photo);
        dest.writeString(this.wiki);
        dest.writeString(this.yearBorn);
        dest.writeString(this.yearDead);
        dest.writeInt(this.featured);
    }

    protected Author(Parcel in) {
        this.id = in.readString();
        this.shortName = in.readString();
        this.fullName = in.readString();
        this.photo = in.readString();
        this.wiki = in.readString();
        this.yearBorn = in.readString();
        this.yearDead = in.readString();
        this.featured = in.readInt();
    }

    /**
     * Used by typed-list reading, for example AuthorsList rebuilds its authors through this
     * creator.
     */
    public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel source) {
            return new Author(source);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}
