/*
 * Parcelable input for a safety-key assertion: origin, user name, whether user verification is
 * wanted, a challenge and an optional transport set. writeToParcel and the parcel constructor
 * share one field order, with the flag sent as a byte and transports as a count then enum names.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArraySet;

import com.garletra.fido2.param.model.AuthenticatorTransport;

import java.util.Set;

public class SafetyKeyRequestData implements Parcelable {
    public static final Creator<SafetyKeyRequestData> CREATOR = new Creator<SafetyKeyRequestData>() {
        @Override
        public SafetyKeyRequestData createFromParcel(Parcel in) {
            return new SafetyKeyRequestData(in);
        }

        @Override
        public SafetyKeyRequestData[] newArray(int size) {
            return new SafetyKeyRequestData[size];
        }
    };

    public final String origin;
    public final String userName;
    public final boolean userVerification;
    public final String challenge;
    /**
     * Null until setTransports runs; any elements must be AuthenticatorTransport values.
     */
    public Set transports;

    public SafetyKeyRequestData(final String origin,
                                final String userName,
                                final boolean userVerification,
                                final String challenge) {
        this.origin = origin;
        this.userName = userName;
        this.userVerification = userVerification;
        this.challenge = challenge;
    }

    public SafetyKeyRequestData(Parcel in) {
        this.origin = in.readString();
        this.userName = in.readString();
        // Any nonzero byte reads as true; the writer sends 1 or 0.
        this.userVerification = in.readByte() != 0;
        this.challenge = in.readString();
        int size = in.readInt();
        // -1 gives null; otherwise a set is filled from the given count of names, and an unknown
        // name makes valueOf throw.
        transports = size >= 0 ? new ArraySet<>() : null;
        for (int i = 0; i < size; i++) {
            AuthenticatorTransport transport = AuthenticatorTransport.valueOf(in.readString());
            transports.add(transport);
        }
    }

    public Set getTransports() {
        return transports;
    }

    public void setTransports(Set transports) {
        this.transports = transports;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(origin);
        dest.writeString(userName);
        // This must stay between userName and challenge, where the reader expects it.
        dest.writeByte((byte) (userVerification ? 1 : 0));
        dest.writeString(challenge);
        // E.g. a set of three transports writes 3 and then three names, in the set's iteration
        // order.
        dest.writeInt(this.transports == null ? -1 : this.transports.size());
        if (this.transports != null)
            for (AuthenticatorTransport transport : (Set<AuthenticatorTransport>) this.transports) {
                dest.writeString(transport.name());
            }
    }
}
