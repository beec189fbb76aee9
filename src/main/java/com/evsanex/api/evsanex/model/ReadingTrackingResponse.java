/*
 * Maps the data root of a reading report reply with no fields at all, so any data element is
 * accepted. It still implements Parcelable so it can be passed like the other responses.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Reply to a reading report; nothing in it is read, a successful parse is the acknowledgement.
 */
@XStreamAlias("data")
public class ReadingTrackingResponse implements Parcelable {

    public ReadingTrackingResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Reads nothing, matching the empty writeToParcel.
     */
    protected ReadingTrackingResponse(Parcel in) {
    }

    public static final Parcelable.Creator<ReadingTrackingResponse> CREATOR = new Parcelable.Creator<ReadingTrackingResponse>() {
        @Override
        public ReadingTrackingResponse createFromParcel(Parcel source) {
            return new ReadingTrackingResponse(source);
        }

        @Override
        public ReadingTrackingResponse[] newArray(int size) {
            return new ReadingTrackingResponse[size];
        }
    };
}
