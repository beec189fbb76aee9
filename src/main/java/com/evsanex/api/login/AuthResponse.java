/*
 * Maps the AuthResponse XML root to an object holding the Result and Error text, so callers can
 * test the result and show the error. It can be handed between components as a Parcelable. The two
 * strings travel in the order result then error, and the private Parcel constructor reads them
 * back in that same order.
 */
package com.evsanex.api.login;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Reply to sign-up, log-in and password-restore requests: a result word ("success" when it worked)
 * and an error message to show otherwise.
 */
@XStreamAlias("AuthResponse")
public class AuthResponse implements Parcelable {

    @XStreamAlias("Result") private String result;
    @XStreamAlias("Error") private String error;

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        // Null fields print as the word null, as in AuthResponse{result=success, error=null}.
        return "AuthResponse{result=" + result + ", error=" + error + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.result);
        dest.writeString(this.error);
    }

    public AuthResponse() {
    }

    private AuthResponse(Parcel in) {
        this.result = in.readString();
        this.error = in.readString();
    }

    public static final Parcelable.Creator<AuthResponse> CREATOR = new Parcelable.Creator<AuthResponse>() {
        public AuthResponse createFromParcel(Parcel source) {
            return new AuthResponse(source);
        }

        public AuthResponse[] newArray(int size) {
            return new AuthResponse[size];
        }
    };
}
