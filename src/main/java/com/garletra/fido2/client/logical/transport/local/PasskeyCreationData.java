/*
 * Parcelable input for creating a passkey: relying-party id, user and display names, a detection
 * response, extra info, and an optional transport set added through setTransports. The parcel
 * constructor reads fields in the order writeToParcel writes them. Transports travel as a count
 * followed by each enum name. extraInfo is parceled but has no getter.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArraySet;

import com.garletra.fido2.param.model.AuthenticatorTransport;
import com.garletra.fido2.passkey.hand.DetectionResponse;

import java.util.Set;

public class PasskeyCreationData implements Parcelable {
    public static final Creator<PasskeyCreationData> CREATOR = new Creator<PasskeyCreationData>() {
        @Override
        public PasskeyCreationData createFromParcel(Parcel in) {
            return new PasskeyCreationData(in);
        }

        @Override
        public PasskeyCreationData[] newArray(int size) {
            return new PasskeyCreationData[size];
        }
    };

    public final String rpId;
    public final String userName;
    public final String displayName;
    public final DetectionResponse detection;
    public final String extraInfo;
    /**
     * Raw Set whose elements must be AuthenticatorTransport values, because writeToParcel casts to
     * that type when iterating.
     */
    public Set transports;

    public PasskeyCreationData(final String rpId,
                               final String userName,
                               final String displayName,
                               final DetectionResponse detection,
                               final String extraInfo) {
        this.rpId = rpId;
        this.userName = userName;
        this.displayName = displayName;
        this.detection = detection;
        this.extraInfo = extraInfo;
    }

    public PasskeyCreationData(Parcel in) {
        this.rpId = in.readString();
        this.userName = in.readString();
        this.displayName = in.readString();
        this.detection = in.readParcelable(DetectionResponse.class.getClassLoader());
        this.extraInfo = in.readString();
        int size = in.readInt();
        // A count of -1 restores null and a count of 0 gives an empty set, so null and empty stay
        // distinct across the parcel.
        transports = size >= 0 ? new ArraySet<>() : null;
        for (int i = 0; i < size; i++) {
            // valueOf throws if the name is unknown to this side's AuthenticatorTransport.
            AuthenticatorTransport transport = AuthenticatorTransport.valueOf(in.readString());
            transports.add(transport);
        }
    }

    public DetectionResponse getDetection() {
        return detection;
    }

    public String getUserName() {
        return userName;
    }

    public String getRpId() {
        return rpId;
    }

    public Set getTransports() {
        return transports;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setTransports(Set transports) {
        this.transports = transports;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rpId);
        dest.writeString(userName);
        dest.writeString(displayName);
        dest.writeParcelable(detection, flags);
        dest.writeString(extraInfo);
        // Writes -1 when there is no set, else the size; e.g. a set of two transports writes 2
        // then both names, and the reader loops twice.
        dest.writeInt(this.transports == null ? -1 : this.transports.size());
        if (this.transports != null)
            for (AuthenticatorTransport transport : (Set<AuthenticatorTransport>) this.transports) {
                dest.writeString(transport.name());
            }
    }
}
