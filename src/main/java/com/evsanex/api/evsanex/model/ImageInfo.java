/*
 * Holds an image description parsed by XStream: a url prefix and the widths it is offered in,
 * given as repeated Size elements with no wrapper element. readResolve keeps the sizes list from
 * being null when no Size element came. The prefix is parceled first, then the list.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * An image offered in several widths: the url is the prefix plus "/" plus one of the sizes.
 */
public class ImageInfo implements Parcelable {

    @XStreamAlias("Prefix")
    private String prefix;

    /**
     * Each Size element becomes one Integer, in document order.
     */
    @XStreamImplicit(itemFieldName = "Size")
    private List<Integer> sizes = new ArrayList<>();

    public ImageInfo() {
    }

    public String getPrefix() {
        return prefix;
    }

    public List<Integer> getSizes() {
        return sizes;
    }

    /**
     * XStream may build the object without running the constructor; with no Size element the list
     * would then stay null.
     */
    private Object readResolve() {
        if (sizes == null) {
            sizes = new ArrayList<>();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.prefix);
        // writeList tags each element with its type, so the Integers come back as Integers.
        dest.writeList(this.sizes);
    }

    protected ImageInfo(Parcel in) {
        this.prefix = in.readString();
        // Appends into the list the field initializer created; the Integer class loader suffices
        // for boxed values.
        in.readList(this.sizes, Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel source) {
            return new ImageInfo(source);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };
}
