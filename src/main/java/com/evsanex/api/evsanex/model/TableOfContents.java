/*
 * Holds a book's chapter list in two forms: plain titles that XStream fills from repeated Chapter
 * elements, and EPUB chapters that device code sets later through setEpubChapters. After XStream
 * parses the object, readResolve repairs the title list. writeToParcel and the Parcel constructor
 * carry both lists across components in a fixed order: titles first, then the typed EPUB list.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * A book's contents: chapter titles from the catalogue, or EPUB chapters built on the device.
 * The contents list shows the EPUB chapters whenever they are set, else the chapter titles.
 */
public class TableOfContents implements Parcelable {

    /**
     * Implicit collection: the text of each Chapter element is appended straight to this list in
     * document order, with no wrapping element.
     */
    @XStreamImplicit(itemFieldName = "Chapter")
    private List<String> chapters = new ArrayList<>();

    /**
     * Null unless set, so catalogue books show their chapter titles.
     */
    private List<EpubTocChapter> epubChapters;

    public TableOfContents() {
    }

    public List<String> getChapters() {
        return chapters;
    }

    public List<EpubTocChapter> getEpubChapters() {
        return epubChapters;
    }

    public void setEpubChapters(List<EpubTocChapter> epubChapters) {
        this.epubChapters = epubChapters;
    }

    /**
     * XStream may build the object without running the constructor; with no Chapter element the
     * list would then stay null.
     */
    private Object readResolve() {
        if (chapters == null) {
            chapters = new ArrayList<>();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.chapters);
        dest.writeTypedList(this.epubChapters);
    }

    /**
     * A null EPUB list is written as a null list and read back as null.
     */
    protected TableOfContents(Parcel in) {
        // Fills the list that the field initialiser created instead of replacing it, and reads the
        // EPUB list second to match the order of writeToParcel.
        in.readStringList(this.chapters);
        this.epubChapters = in.createTypedArrayList(EpubTocChapter.CREATOR);
    }

    public static final Parcelable.Creator<TableOfContents> CREATOR = new Parcelable.Creator<TableOfContents>() {
        @Override
        public TableOfContents createFromParcel(Parcel source) {
            return new TableOfContents(source);
        }

        @Override
        public TableOfContents[] newArray(int size) {
            return new TableOfContents[size];
        }
    };
}
