/*
 * Stands for the PurchaseResponse XML root; XStream only needs the alias to recognise it, and the
 * request parser skips any child elements. Parceling writes and reads nothing, so a rebuilt
 * instance is the same as a new one.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Reply to the purchase registration requests; callers only check that it arrived, so it carries
 * no fields.
 */
@XStreamAlias("PurchaseResponse")
public class PurchaseResponse implements Parcelable {

    public PurchaseResponse() {
    }

    private PurchaseResponse(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written here, and the Parcel constructor reads nothing to match.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<PurchaseResponse> CREATOR = new Parcelable.Creator<PurchaseResponse>() {
        public PurchaseResponse createFromParcel(Parcel source) {
            return new PurchaseResponse(source);
        }

        public PurchaseResponse[] newArray(int size) {
            return new PurchaseResponse[size];
        }
    };
}
