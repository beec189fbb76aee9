/*
 * Maps the data root of a purchase confirmation reply, keeping only the text of its Result
 * element, which is null when the element is absent. It is parceled as that single string and read
 * back from it.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The server's verdict on a store purchase: "Purchased" when confirmed, "Error" when refused.
 */
@XStreamAlias("data")
public class PurchaseConfirmResponse implements Parcelable {

    @XStreamAlias("Result")
    private String result;

    public PurchaseConfirmResponse() {
    }

    /**
     * Returned as sent; any comparison with the expected values is left to the caller.
     */
    public String getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.result);
    }

    protected PurchaseConfirmResponse(Parcel in) {
        // Reads the one string that writeToParcel writes.
        this.result = in.readString();
    }

    public static final Parcelable.Creator<PurchaseConfirmResponse> CREATOR = new Parcelable.Creator<PurchaseConfirmResponse>() {
        @Override
        public PurchaseConfirmResponse createFromParcel(Parcel source) {
            return new PurchaseConfirmResponse(source);
        }

        @Override
        public PurchaseConfirmResponse[] newArray(int size) {
            return new PurchaseConfirmResponse[size];
        }
    };
}
