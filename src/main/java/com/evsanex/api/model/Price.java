/*
 * Holds the catalogue's price label strings for three currencies and picks one of them for display
 * from the device locale. The labels are shown as given, with no number formatting. In a Parcel
 * they travel in the fixed order UAH, USD, RUB.
 */
package com.evsanex.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Ready-made price labels from the catalogue, one per currency the shop sells in.
 */
public class Price implements Parcelable {

    @XStreamAlias("UAH") private String uah;
    @XStreamAlias("USD") private String usd;
    @XStreamAlias("RUB") private String rub;

    /**
     * Picks the label by the country of the app's locale: UA gives UAH, RU gives RUB, any other
     * country USD.
     */
    public String getLocalizedPrice(Context context) {
        // The country code is compared case-sensitively with upper-case codes. A locale of uk_UA
        // gives the UAH label; en_US, or a locale with no country, falls through to the USD label.
        String country = context.getResources().getConfiguration().locale.getCountry();
        if ("UA".equals(country)) {
            return uah;
        }
        if ("RU".equals(country)) {
            return rub;
        }
        return usd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uah);
        dest.writeString(this.usd);
        dest.writeString(this.rub);
    }

    public Price() {
    }

    private Price(Parcel in) {
        this.uah = in.readString();
        this.usd = in.readString();
        this.rub = in.readString();
    }

    public static final Parcelable.Creator<Price> CREATOR = new Parcelable.Creator<Price>() {
        public Price createFromParcel(Parcel source) {
            return new Price(source);
        }

        public Price[] newArray(int size) {
            return new Price[size];
        }
    };
}
