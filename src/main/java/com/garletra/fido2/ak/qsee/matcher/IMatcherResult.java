/*
 * Parcelable holder for an integer result code and a user id. The parcel constructor reads the int
 * and then the string, matching the order in which writeToParcel writes them, so both must change
 * together. A newly constructed instance starts with result 0x5 and a null userId.
 */
package com.garletra.fido2.ak.qsee.matcher;

import android.os.Parcel;
import android.os.Parcelable;

public class IMatcherResult implements Parcelable {

    public int result = 0x5;
    public String userId = null;

    public IMatcherResult() {

    }

    public IMatcherResult(Parcel in) {
        result = in.readInt();
        userId = in.readString();
    }

    public static final Creator<IMatcherResult> CREATOR = new Creator<IMatcherResult>() {
        @Override
        public IMatcherResult createFromParcel(Parcel in) {
            return new IMatcherResult(in);
        }

        @Override
        public IMatcherResult[] newArray(int size) {
            return new IMatcherResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        dest.writeString(userId);
    }
}
