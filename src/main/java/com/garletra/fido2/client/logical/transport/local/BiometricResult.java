/*
 * Parcelable outcome of a biometric prompt: a fixed RESULT plus optional uvt, bioId, userId and
 * message, which callers fill in after construction. Byte arrays are parceled behind an explicit
 * length, with -1 marking null, and the reader follows the same order. code is not parceled and
 * starts at -1.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ByteUtils;

public class BiometricResult implements Parcelable {
    public static final Creator<BiometricResult> CREATOR = new Creator<BiometricResult>() {
        @Override
        public BiometricResult createFromParcel(Parcel in) {
            return new BiometricResult(in);
        }

        @Override
        public BiometricResult[] newArray(int size) {
            return new BiometricResult[size];
        }
    };


    public final BiometricResult.RESULT result;
    public byte[] uvt = null;
    public String userId = null;

    public byte[] bioId = null;
    public String message = null;

    public int code = -1;

    public BiometricResult(final BiometricResult.RESULT result) {
        this.result = result;
    }

    public BiometricResult(Parcel in) {
        // Reads the ordinal that writeToParcel writes first, so the same constant order is needed
        // on both sides.
        result = RESULT.values()[in.readInt()];
        int uvtLength = in.readInt();
        // A length of -1 means the writer had null; otherwise the array is sized from the length
        // so readByteArray can fill it, e.g. a 32-byte uvt writes 32 and is read into a new
        // 32-byte array.
        if (uvtLength == -1) {
            uvt = null;
        } else {
            uvt = new byte[uvtLength];
            in.readByteArray(uvt);
        }

        int bioIdLength = in.readInt();
        if (bioIdLength == -1) {
            bioId = null;
        } else {
            bioId = new byte[bioIdLength];
            in.readByteArray(bioId);
        }

        userId = in.readString();
        message = in.readString();
    }

    /**
     * Compares by identity, which is exact for enum constants.
     */
    public boolean hasResult(final BiometricResult.RESULT result) {
        return this.result == result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BiometricResult{" +
                "result=" + result +
                ", uvt=" + ByteUtils.toHex(uvt) +
                ", bioId='" + ByteUtils.toHex(bioId) + '\'' +
                ", userId='" + userId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // result must not be null here, because ordinal() is called on it.
        dest.writeInt(result.ordinal());
        if (uvt == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(uvt.length);
            dest.writeByteArray(uvt);
        }

        if (bioId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(bioId.length);
            dest.writeByteArray(bioId);
        }

        dest.writeString(userId);
        dest.writeString(message);
    }

    public enum RESULT {
        SUCCESS,
        CANCEL,
        TOO_MISMATCH,
        TIMEOUT,
        USE_PASSWORD,
        ERROR;

        public static RESULT[] allValues() {
            return new RESULT[]{SUCCESS, CANCEL, TOO_MISMATCH, TIMEOUT, USE_PASSWORD, ERROR};
        }
    }
}
