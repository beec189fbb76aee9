/*
 * Maps the data root of a books page: each repeated Book element goes straight into the list, and
 * Page, Total and TotalPages fill the counters. Later pages can be merged with addAll and setPage,
 * and readResolve keeps the list from being null after parsing. The list is parceled first, then
 * the three counters, and they are read back in that order.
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
 * One page of an author's books or of search results: the books, this page (from 1), the page
 * count and the book count over all pages.
 */
@XStreamAlias("data")
public class BooksList implements Parcelable {

    /**
     * Initialized here so that the parcel constructor and addAll always have a list; after XStream
     * parsing, readResolve covers the case.
     */
    @XStreamImplicit(itemFieldName = "Book")
    private List<Book> books = new ArrayList<>();

    @XStreamAlias("Page")
    private int page;

    @XStreamAlias("Total")
    private int total;

    @XStreamAlias("TotalPages")
    private int totalPages;

    public BooksList() {
    }

    public List<Book> getBooks() {
        return books;
    }

    /**
     * Appends, so successive pages can be merged into one list; page must be set separately.
     */
    public void addAll(Collection<Book> collection) {
        // No duplicate check: merging the same page twice repeats its books.
        books.addAll(collection);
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
     * XStream may build the object without running the constructor; with no Book element the list
     * would then stay null.
     */
    private Object readResolve() {
        if (books == null) {
            books = new ArrayList<>();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.books);
        dest.writeInt(this.page);
        dest.writeInt(this.total);
        dest.writeInt(this.totalPages);
    }

    protected BooksList(Parcel in) {
        // The field initializer has already created the list, so readTypedList appends into it.
        in.readTypedList(this.books, Book.CREATOR);
        this.page = in.readInt();
        this.total = in.readInt();
        this.totalPages = in.readInt();
    }

    public static final Parcelable.Creator<BooksList> CREATOR = new Parcelable.Creator<BooksList>() {
        @Override
        public BooksList createFromParcel(Parcel source) {
            return new BooksList(source);
        }

        @Override
        public BooksList[] newArray(int size) {
            return new BooksList[size];
        }
    };
}
