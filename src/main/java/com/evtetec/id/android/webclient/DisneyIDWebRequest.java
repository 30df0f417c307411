/*
 * A parcelable pair of a request code and optional string data, so a request can travel in intents
 * or bundles. The Parcel constructor must read fields in the order writeToParcel writes them, int
 * then string, and CREATOR rebuilds instances through that constructor.
 */
package com.evtetec.id.android.webclient;

import android.os.Parcel;
import android.os.Parcelable;

public class DisneyIDWebRequest implements Parcelable, DisneyIDWebRequestCode {

    public static final Creator<DisneyIDWebRequest> CREATOR = new Creator<DisneyIDWebRequest>() {
        @Override
        public DisneyIDWebRequest createFromParcel(Parcel source) {
            return new DisneyIDWebRequest(source);
        }

        @Override
        public DisneyIDWebRequest[] newArray(int size) {
            return new DisneyIDWebRequest[size];
        }
    };

    private int requestCode;
    private String requestData;

    public DisneyIDWebRequest(int requestCode) {
        // The data defaults to null, which writeString and readString carry across a parcel.
        this(requestCode, null);
    }

    public DisneyIDWebRequest(int requestCode, String requestData) {
        this.requestCode = requestCode;
        this.requestData = requestData;
    }

    public DisneyIDWebRequest(Parcel in) {
        requestCode = in.readInt();
        requestData = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestCode);
        dest.writeString(requestData);
    }
}
