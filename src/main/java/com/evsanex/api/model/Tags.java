/*
 * Collects the text of a book's Tag elements as strings in a final list filled by XStream, and
 * offers them as link entries for display. The list is written with writeStringList and refilled
 * in place by the private Parcel constructor, so it keeps its document order across components.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.utils.AndroidUtils;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The Tag children of a book's Tags element, as plain strings in document order.
 */
public class Tags implements Parcelable {

    @XStreamImplicit(itemFieldName="Tag")
    private final List<String> tags = new ArrayList<String>();

    public Tags() {
    }

    private Tags(Parcel in) {
        in.readStringList(tags);
    }

    /**
     * Each tag is both the shown name and the value, since the value is used as the search text.
     */
    public List<AndroidUtils.LinkInfo> toLinkInfos() {
        // Makes one entry per tag, so a tag that appears twice in the XML gives two identical
        // links.
        List<AndroidUtils.LinkInfo> links = new ArrayList<AndroidUtils.LinkInfo>();
        for (String tag : tags) {
            links.add(new AndroidUtils.LinkInfo(tag, tag));
        }
        return links;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.tags);
    }

    public static final Parcelable.Creator<Tags> CREATOR = new Parcelable.Creator<Tags>() {
        public Tags createFromParcel(Parcel source) {
            return new Tags(source);
        }

        public Tags[] newArray(int size) {
            return new Tags[size];
        }
    };
}
