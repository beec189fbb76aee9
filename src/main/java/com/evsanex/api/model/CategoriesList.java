/*
 * Parses a run of Category elements into CategoryInfo objects, with XStream appending each child
 * to a final list created along with the object. The same list is written as a typed list and
 * refilled in place by the private Parcel constructor using CategoryInfo.CREATOR, so getCategories
 * always hands out that one list.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * Root Categories element of the category listing, also the Subcategories element of a category;
 * each Category child is added in document order.
 */
@XStreamAlias("Categories")
public class CategoriesList implements Parcelable {

    @XStreamImplicit(itemFieldName="Category")
    private final List<CategoryInfo> categories = new ArrayList<CategoryInfo>();

    public CategoriesList() {
    }

    private CategoriesList(Parcel in) {
        // The list is final, so it is filled here rather than assigned; an empty list in the
        // parcel leaves it empty.
        in.readTypedList(categories, CategoryInfo.CREATOR);
    }

    public List<CategoryInfo> getCategories() {
        return categories;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(categories);
    }

    public static final Parcelable.Creator<CategoriesList> CREATOR = new Parcelable.Creator<CategoriesList>() {
        public CategoriesList createFromParcel(Parcel source) {
            return new CategoriesList(source);
        }

        public CategoriesList[] newArray(int size) {
            return new CategoriesList[size];
        }
    };
}
