/*
 * Base record for a catalogue book. XStream fills it from the ID, Title, Author and repeated
 * CoverSize elements, and CREATOR rebuilds it from a Parcel. The protected Parcel constructor
 * reads these shared fields first, so a subclass's writeToParcel has to write them through this
 * class before it writes its own.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalogue fields every book record carries: id, title, author and the cover sizes the server
 * can render.
 */
public class BookInfo implements Parcelable {

    /**
     * Parsed as an int; a record without an ID element leaves it at 0.
     */
    @XStreamAlias("ID") private int id;
    @XStreamAlias("Title") private String title;
    @XStreamAlias("Author") private String author;

    /**
     * One CoverSize element per size; starts empty so a record without covers still parses.
     */
    @XStreamImplicit(itemFieldName="CoverSize")
    private List<Integer> availableCoverSizes = new ArrayList<Integer>();

    public BookInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; subclasses read theirs after.
     */
    protected BookInfo(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.author = in.readString();
        // Appends to the list made by the field initialiser; Integer's class loader is passed so
        // the boxed values can be rebuilt.
        in.readList(availableCoverSizes, Integer.class.getClassLoader());
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public List<Integer> getAvailableCoverSizes() {
        return availableCoverSizes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.author);
        // writeList tags each element with its type, and readList in the Parcel constructor relies
        // on those tags to read the values back.
        dest.writeList(this.availableCoverSizes);
    }

    public static final Parcelable.Creator<BookInfo> CREATOR = new Parcelable.Creator<BookInfo>() {
        public BookInfo createFromParcel(Parcel source) {
            return new BookInfo(source);
        }

        public BookInfo[] newArray(int size) {
            return new BookInfo[size];
        }
    };
}
