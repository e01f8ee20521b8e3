/*
 * Parcelable input for a passkey assertion: relying-party id, user name, origin, allowed
 * credentials, a detection response, whether user verification is wanted, and an optional
 * transport set. The parcel constructor mirrors writeToParcel field by field. Credentials travel
 * as a typed list of the nested Credential type, and transports as a count then enum names.
 * Credential pairs a type string with raw id bytes and is also what PasskeyResult hands back.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArraySet;

import com.garletra.fido2.param.model.AuthenticatorTransport;
import com.garletra.fido2.passkey.hand.DetectionResponse;

import java.util.ArrayList;
import java.util.Set;

public class PasskeyRequestData implements Parcelable {
    public static final Creator<PasskeyRequestData> CREATOR = new Creator<PasskeyRequestData>() {
        @Override
        public PasskeyRequestData createFromParcel(Parcel in) {
            return new PasskeyRequestData(in);
        }

        @Override
        public PasskeyRequestData[] newArray(int size) {
            return new PasskeyRequestData[size];
        }
    };

    public final String rpId;
    public final String userName;
    public final String origin;
    /**
     * Raw list, but it is written with writeTypedList and read with Credential.CREATOR, so every
     * element must be a Credential.
     */
    public final ArrayList credentials;
    public final DetectionResponse detection;
    public final boolean userVerification;
    public Set transports;

    /**
     * origin is the last argument here but is parceled right after userVerification, before
     * transports.
     */
    public PasskeyRequestData(final String rpId,
                              final String userName,
                              final ArrayList credentials,
                              final DetectionResponse detection,
                              final boolean userVerification,
                              final String origin) {
        this.rpId = rpId;
        this.userName = userName;
        this.credentials = credentials;
        this.detection = detection;
        this.userVerification = userVerification;
        this.origin = origin;
    }

    public PasskeyRequestData(Parcel in) {
        this.rpId = in.readString();
        this.userName = in.readString();
        // createTypedArrayList gives null if the writer's list was null, and an empty list for an
        // empty one.
        this.credentials = in.createTypedArrayList(Credential.CREATOR);
        this.detection = in.readParcelable(DetectionResponse.class.getClassLoader());
        // The flag travels as one byte, and any nonzero value reads as true.
        this.userVerification = in.readByte() != 0;
        this.origin = in.readString();
        int size = in.readInt();
        // -1 restores a null set; any other count gives a set filled from the names that follow,
        // and an unknown name makes valueOf throw.
        transports = size >= 0 ? new ArraySet<>() : null;
        for (int i = 0; i < size; i++) {
            AuthenticatorTransport transport = AuthenticatorTransport.valueOf(in.readString());
            transports.add(transport);
        }
    }

    public ArrayList getCredentials() {
        return credentials;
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

    @Override
    public int describeContents() {
        return 0;
    }

    public Set getTransports() {
        return transports;
    }

    public boolean getUserVerification() {
        return userVerification;
    }

    public void setTransports(Set transports) {
        this.transports = transports;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rpId);
        dest.writeString(userName);
        dest.writeTypedList(credentials);
        dest.writeParcelable(detection, flags);
        dest.writeByte((byte) (userVerification ? 1 : 0));
        dest.writeString(origin);
        // For instance, a set holding one transport writes 1 and then its name, after the origin
        // string.
        dest.writeInt(this.transports == null ? -1 : this.transports.size());
        if (this.transports != null)
            for (AuthenticatorTransport transport : (Set<AuthenticatorTransport>) this.transports) {
                dest.writeString(transport.name());
            }
    }

    public static class Credential implements Parcelable {
        public static final Parcelable.Creator<Credential> CREATOR = new Parcelable.Creator<Credential>() {
            @Override
            public Credential createFromParcel(Parcel in) {
                return new Credential(in);
            }

            @Override
            public Credential[] newArray(int size) {
                return new Credential[size];
            }
        };

        public final byte[] credentialId;
        public final String credentialType;

        public Credential(final String credentialType, final byte[] credentialId) {
            this.credentialType = credentialType;
            this.credentialId = credentialId;
        }

        public Credential(Parcel in) {
            // Reads the id bytes before the type, matching writeToParcel's order; a null id array
            // round-trips as null.
            this.credentialId = in.createByteArray();
            this.credentialType = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByteArray(credentialId);
            dest.writeString(credentialType);
        }
    }
}
