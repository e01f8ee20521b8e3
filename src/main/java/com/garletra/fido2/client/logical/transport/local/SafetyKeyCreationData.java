/*
 * Parcelable input for creating a safety key: origin, user and display names, a challenge string
 * and an optional transport set. The parcel constructor reads the strings in the order
 * writeToParcel writes them, then a count and that many enum names for transports.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArraySet;

import com.garletra.fido2.param.model.AuthenticatorTransport;

import java.util.Set;

public class SafetyKeyCreationData implements Parcelable {
    public static final Creator<SafetyKeyCreationData> CREATOR = new Creator<SafetyKeyCreationData>() {
        @Override
        public SafetyKeyCreationData createFromParcel(Parcel in) {
            return new SafetyKeyCreationData(in);
        }

        @Override
        public SafetyKeyCreationData[] newArray(int size) {
            return new SafetyKeyCreationData[size];
        }
    };

    public final String origin;
    public  final String userName;
    public  final String displayName;
    public final String challenge;
    /**
     * Not set by the constructor, so it stays null unless setTransports runs; its elements must be
     * AuthenticatorTransport values for writeToParcel's cast.
     */
    public Set transports;

    public SafetyKeyCreationData(final String origin,
                               final String userName,
                               final String displayName,
                               final String challenge) {
        this.origin = origin;
        this.userName = userName;
        this.displayName = displayName;
        this.challenge = challenge;
    }

    public SafetyKeyCreationData(Parcel in) {
        this.origin = in.readString();
        this.userName = in.readString();
        this.displayName = in.readString();
        this.challenge = in.readString();
        int size = in.readInt();
        // -1 rebuilds null and 0 rebuilds an empty set, keeping the two apart.
        transports = size >= 0 ? new ArraySet<>() : null;
        for (int i = 0; i < size; i++) {
            // Throws if the name is not a constant of AuthenticatorTransport on this side.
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
        dest.writeString(displayName);
        dest.writeString(challenge);
        // Example: with transports null, only -1 is written after the challenge and nothing
        // follows.
        dest.writeInt(this.transports == null ? -1 : this.transports.size());
        if (this.transports != null)
            for (AuthenticatorTransport transport : (Set<AuthenticatorTransport>) this.transports) {
                dest.writeString(transport.name());
            }
    }
}
