/*
 * Maps the data root of an authors page: each repeated Author element goes straight into the list
 * with no wrapper element, and Page, Total and TotalPages fill the counters. Callers merge later
 * pages with addAll and setPage, and readResolve keeps the list from being null after parsing.
 * Parceling writes the list before the three counters and reads them back in the same order.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One page of the authors of a category section: the authors, this page (from 1), the page count
 * and the author count over all pages.
 */
@XStreamAlias("data")
public class AuthorsList implements Parcelable {

    /**
     * Initialized here so that the parcel constructor and addAll always have a list to fill; after
     * XStream parsing, readResolve provides that guarantee instead.
     */
    @XStreamImplicit(itemFieldName = "Author")
    private List<Author> authors = new ArrayList<>();

    @XStreamAlias("Page")
    private int page;

    @XStreamAlias("Total")
    private int total;

    @XStreamAlias("TotalPages")
    private int totalPages;

    public AuthorsList() {
    }

    public List<Author> getAuthors() {
        return authors;
    }

    /**
     * Appends, so successive pages can be merged into one list; page must be set separately.
     */
    public void addAll(Collection<Author> collection) {
        // No duplicate check: adding the same page twice lists its authors twice.
        authors.addAll(collection);
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    public int getTotalPages() {
        return totalPages;
    }

    /**
     * XStream may build the object without running the constructor; with no Author element the
     * list would then stay null.
     */
    private Object readResolve() {
        if (authors == null) {
            authors = new ArrayList<>();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.authors);
        dest.writeInt(this.page);
        dest.writeInt(this.total);
        dest.writeInt(this.totalPages);
    }

    protected AuthorsList(Parcel in) {
        // The field initializer has already run before this body, so readTypedList fills an
        // existing empty list.
        in.readTypedList(this.authors, Author.CREATOR);
        this.page = in.readInt();
        this.total = in.readInt();
        this.totalPages = in.readInt();
    }

    public static final Parcelable.Creator<AuthorsList> CREATOR = new Parcelable.Creator<AuthorsList>() {
        @Override
        public AuthorsList createFromParcel(Parcel source) {
            return new AuthorsList(source);
        }

        @Override
        public AuthorsList[] newArray(int size) {
            return new AuthorsList[size];
        }
    };
}
