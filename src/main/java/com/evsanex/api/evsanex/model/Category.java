/*
 * Holds one category as parsed by XStream: texts, a paid flag with its in-app product id, a book
 * count, three optional images and its sections, which come as repeated Section elements with no
 * wrapper element. readResolve keeps the sections list from being null after parsing. For
 * parceling, the texts and ints go first, then the three images, then the sections, and the parcel
 * constructor reads them in exactly that order.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalogue category with its sections; a paid one is unlocked by buying its in-app product.
 * No class alias: the kiosk CategoryInfo already uses "Category" as its class alias.
 */
public class Category implements Parcelable {

    @XStreamAlias("Id")
    private String id;

    @XStreamAlias("Name")
    private String name;

    @XStreamAlias("Description")
    private String description;

    /**
     * 1 when the category must be bought.
     */
    @XStreamAlias("Paid")
    private int paid;

    /**
     * Read as the product to buy when isPaid is true.
     */
    @XStreamAlias("InAppProductId")
    private String inAppProductId;

    @XStreamAlias("BooksCount")
    private int booksCount;

    /**
     * Any of the three images stays null when its element is missing; writeParcelable stores a
     * null marker for it, and readParcelable gives null back.
     */
    @XStreamAlias("TitleImage")
    private ImageInfo titleImage;

    @XStreamAlias("CoverImage")
    private ImageInfo coverImage;

    @XStreamAlias("BottomImage")
    private ImageInfo bottomImage;

    /**
     * Initialized so the parcel constructor can read sections into it; after parsing, readResolve
     * covers the missing-element case.
     */
    @XStreamImplicit(itemFieldName = "Section")
    private List<Section> sections = new ArrayList<>();

    public Category() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPaid() {
        // Only the exact value 1 counts as paid; a missing element leaves 0, which means free.
        return paid == 1;
    }

    public String getInAppProductId() {
        return inAppProductId;
    }

    public int getBooksCount() {
        return booksCount;
    }

    public ImageInfo getTitleImage() {
        return titleImage;
    }

    public ImageInfo getCoverImage() {
        return coverImage;
    }

    public ImageInfo getBottomImage() {
        return bottomImage;
    }

    public List<Section> getSections() {
        return sections;
    }

    /**
     * XStream may build the object without running the constructor; with no Section element the
     * list would then stay null.
     */
    private Object readResolve() {
        if (sections == null) {
            sections = new ArrayList<>();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, name, description, paid, inAppProductId, booksCount, titleImage,
        // coverImage, bottomImage, sections; Category(Parcel) must follow the same order.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeInt(this.paid);
        dest.writeString(this.inAppProductId);
        dest.writeInt(this.booksCount);
        dest.writeParcelable(this.titleImage, flags);
        dest.writeParcelable(this.coverImage, flags);
        dest.writeParcelable(this.bottomImage, flags);
        dest.writeTypedList(this.sections);
    }

    protected Category(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.paid = in.readInt();
        this.inAppProductId = in.readString();
        this.booksCount = in.readInt();
        // Each image is read with the ImageInfo class loader so its own creator can be found.
        this.titleImage = in.readParcelable(ImageInfo.class.getClassLoader());
        this.coverImage = in.readParcelable(ImageInfo.class.getClassLoader());
        this.bottomImage = in.readParcelable(ImageInfo.class.getClassLoader());
        // Sections are read last, into the list the field initializer created.
        in.readTypedList(this.sections, Section.CREATOR);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
