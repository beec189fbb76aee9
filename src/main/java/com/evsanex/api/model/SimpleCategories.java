/*
 * Collects a book's category references as SimpleCategory objects in a final list that XStream
 * appends to, and turns them into link entries for display. The same list is written as a typed
 * list and refilled in place from a Parcel with SimpleCategory.CREATOR. toLinkInfos reads the id
 * and name fields directly, which works because both classes share a package.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.utils.AndroidUtils;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The Category children of a book's Categories element: the categories the book is listed in.
 */
public class SimpleCategories implements Parcelable {

    @XStreamImplicit(itemFieldName="Category")
    private final List<SimpleCategory> categories = new ArrayList<SimpleCategory>();

    public SimpleCategories() {
    }

    private SimpleCategories(Parcel in) {
        in.readTypedList(categories, SimpleCategory.CREATOR);
    }

    public List<SimpleCategory> getCategories() {
        return categories;
    }

    /**
     * Shows the category name; the value is the category id, used to open the category.
     */
    public List<AndroidUtils.LinkInfo> toLinkInfos() {
        // Builds a new list on each call, in the same order as the categories. An empty Categories
        // element gives an empty list, and a category without an ID passes its null id on as the
        // link value.
        List<AndroidUtils.LinkInfo> links = new ArrayList<AndroidUtils.LinkInfo>();
        for (SimpleCategory category : categories) {
            links.add(new AndroidUtils.LinkInfo(category.name, category.id));
        }
        return links;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(categories);
    }

    public static final Parcelable.Creator<SimpleCategories> CREATOR = new Parcelable.Creator<SimpleCategories>() {
        public SimpleCategories createFromParcel(Parcel source) {
            return new SimpleCategories(source);
        }

        public SimpleCategories[] newArray(int size) {
            return new SimpleCategories[size];
        }
    };
}
