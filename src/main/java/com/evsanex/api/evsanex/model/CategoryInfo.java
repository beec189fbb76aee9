/*
 * Carries the category reference a book holds, parsed by XStream from the book's Category element.
 * Its paid flag and purchase id decide whether the book is locked, and its id and language
 * identify the category. Fields are parceled as id, lang, paid, purchaseId and read back in that
 * order.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The category a book belongs to: enough to tell whether the book is locked and to reopen its
 * category.
 */
public class CategoryInfo implements Parcelable {

    @XStreamAlias("Id")
    private String id;

    @XStreamAlias("Lang")
    private String lang;

    /**
     * 1 when the category must be bought.
     */
    @XStreamAlias("Paid")
    private int paid;

    /**
     * The category's in-app product id.
     */
    @XStreamAlias("PurchaseId")
    private String purchaseId;

    public CategoryInfo() {
    }

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public boolean isPaid() {
        // Only the value 1 counts as paid; a missing element leaves 0, meaning free.
        return paid == 1;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.lang);
        dest.writeInt(this.paid);
        dest.writeString(this.purchaseId);
    }

    /**
     * Must read in the same order as writeToParcel: two strings, an int, then a string.
     */
    protected CategoryInfo(Parcel in) {
        this.id = in.readString();
        this.lang = in.readString();
        this.paid = in.readInt();
        this.purchaseId = in.readString();
    }

    public static final Parcelable.Creator<CategoryInfo> CREATOR = new Parcelable.Creator<CategoryInfo>() {
        @Override
        public CategoryInfo createFromParcel(Parcel source) {
            return new CategoryInfo(source);
        }

        @Override
        public CategoryInfo[] newArray(int size) {
            return new CategoryInfo[size];
        }
    };
}
