/*
 * Maps the data root of a category page: each repeated Category element goes straight into the
 * list, with Page and TotalPages as counters, and unlike the authors and books pages there is no
 * total item count. Pages merge through addAll and setPage, and readResolve keeps the list from
 * being null. The parcel holds the list, then page, then totalPages, read back in that order.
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
 * One page of the category listing for a language; pages are counted from 1.
 */
@XStreamAlias("data")
public class CategoriesList implements Parcelable {

    /**
     * Initialized so that the parcel constructor and addAll have a list to fill without parsing.
     */
    @XStreamImplicit(itemFieldName = "Category")
    private List<Category> categories = new ArrayList<>();

    @XStreamAlias("Page")
    private int page;

    @XStreamAlias("TotalPages")
    private int totalPages;

    public CategoriesList() {
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Appends, so successive pages can be merged into one list; page must be set separately.
     */
    public void addAll(Collection<Category> collection) {
        // Appends as given; a repeated page repeats its categories.
        categories.addAll(collection);
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    /**
     * XStream may build the object without running the constructor; with no Category element the
     * list would then stay null.
     */
    private Object readResolve() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.categories);
        dest.writeInt(this.page);
        dest.writeInt(this.totalPages);
    }

    protected CategoriesList(Parcel in) {
        // Reads into the list the field initializer created, so there is no null list here.
        in.readTypedList(this.categories, Category.CREATOR);
        this.page = in.readInt();
        this.totalPages = in.readInt();
    }

    public static final Parcelable.Creator<CategoriesList> CREATOR = new Parcelable.Creator<CategoriesList>() {
        @Override
        public CategoriesList createFromParcel(Parcel source) {
            return new CategoriesList(source);
        }

        @Override
        public CategoriesList[] newArray(int size) {
            return new CategoriesList[size];
        }
    };
}
