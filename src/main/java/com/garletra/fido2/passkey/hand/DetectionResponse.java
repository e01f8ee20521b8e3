/*
 * Carries a detection result (a safe flag, a message and an account) as a mutable bean that can be
 * sent in a Parcel. Its fields are filled through setters or rebuilt from a Parcel by CREATOR.
 */
package com.garletra.fido2.passkey.hand;

import android.os.Parcel;
import android.os.Parcelable;

public class DetectionResponse implements Parcelable {
    private boolean isSafe;
    private String message;
    private String account;

    public DetectionResponse() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them: one byte for the flag, where any
     * non-zero value means true, then message, then account.
     */
    public DetectionResponse(Parcel in) {
        isSafe = in.readByte() != 0;
        message = in.readString();
        account = in.readString();
    }

    public static final Creator<DetectionResponse> CREATOR = new Creator<DetectionResponse>() {
        @Override
        public DetectionResponse createFromParcel(Parcel in) {
            return new DetectionResponse(in);
        }

        @Override
        public DetectionResponse[] newArray(int size) {
            return new DetectionResponse[size];
        }
    };

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSafe() {
        return isSafe;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSafe(boolean value) {
        isSafe = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Only the flag and the message appear in this text; account is left out.
        return "DetectionResponse{" +
                "isSafe=" + isSafe +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * The write order here must stay in step with the Parcel constructor, since Parcel values are
     * read back by position and not by name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isSafe ? 1 : 0));
        dest.writeString(message);
        dest.writeString(account);
    }
}
