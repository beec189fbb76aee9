/*
 * Holds one catalogue language parsed by XStream from a Language element, carrying its code and
 * display name. It is parceled as isoCode, then name, and read back in that same order, so a new
 * field must be added to both at the same position.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A catalogue language: its ISO code is what requests and the stored choice use.
 */
public class Language implements Parcelable {

    @XStreamAlias("IsoCode")
    private String isoCode;

    @XStreamAlias("Name")
    private String name;

    public Language() {
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.isoCode);
        dest.writeString(this.name);
    }

    /**
     * Must mirror writeToParcel: isoCode first, then name.
     */
    protected Language(Parcel in) {
        this.isoCode = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel source) {
            return new Language(source);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
    };
}
