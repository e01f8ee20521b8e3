/*
 * Parcelable record of one biometric step: the operation, the matcher type, whether it was valid,
 * the user, credential and bio identifiers, and the uvt bytes. The constructors build it directly,
 * and the parcel constructor rebuilds it in the exact field order that writeToParcel uses. Only
 * detection and matchInfo can change after construction. Neither is written to the parcel, so a
 * copy unparceled on the other side has both null until they are set again.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.os.Parcel;
import android.os.Parcelable;

import app.matcher.AbstractMatcher;

import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.passkey.hand.DetectionResponse;

public class BiometricData implements Parcelable {
    public static final Creator<BiometricData> CREATOR = new Creator<BiometricData>() {
        @Override
        public BiometricData createFromParcel(Parcel in) {
            return new BiometricData(in);
        }

        @Override
        public BiometricData[] newArray(int size) {
            return new BiometricData[size];
        }
    };

    public final int version;
    public final Operation operation;
    public final MatcherType matcherType;
    public final String userId;
    public final String credentialId;
    public final String bioId;
    public final byte[] uvt;
    public final boolean valid;
    public final String message;
    public final byte[] payload;
    public final boolean hybrid;
    public DetectionResponse detection;
    /**
     * Like detection, this is attached later and lost when the object is parceled.
     */
    public AbstractMatcher matchInfo;

    public BiometricData(final Operation operation,
                         final int version,
                         final MatcherType matcherType,
                         final boolean valid,
                         final String userId,
                         final String credentialId,
                         final String bioId,
                         final byte[] uvt) {
        // Short form for callers with no message or payload: both become null and hybrid becomes
        // false.
        this(operation, version, matcherType, valid, userId, credentialId, bioId, uvt, null, null, false);
    }
    public BiometricData(final Operation operation,
                         final int version,
                         final MatcherType matcherType,
                         final boolean valid,
                         final String userId,
                         final String credentialId,
                         final String bioId,
                         final byte[] uvt,
                         final String message,
                         final byte[] payload,
                         final boolean hybrid) {
        this.operation = operation;
        this.version = version;
        this.matcherType = matcherType;
        this.valid = valid;
        this.userId = userId;
        this.credentialId = credentialId;
        this.bioId = bioId;
        this.uvt = uvt;
        this.message = message;
        this.payload = payload;
        this.hybrid = hybrid;
    }

    public BiometricData(Parcel in) {
        // Reads must mirror writeToParcel field by field: valid, three strings, uvt, message, two
        // enum indexes, payload, hybrid, version. A change to one side needs the same change to
        // the other.
        valid = in.readByte() != 0;
        userId = in.readString();
        credentialId = in.readString();
        bioId = in.readString();
        uvt = in.createByteArray();
        message = in.readString();
        int opIndex = in.readInt();
        // An index of -1 stands for a null operation; any other value indexes Operation.values(),
        // so both sides need the same constant order, and an index past the end throws.
        operation = opIndex >= 0 ? Operation.values()[opIndex] : null;
        int matcherIndex = in.readInt();
        matcherType = matcherIndex >= 0 ? MatcherType.values()[matcherIndex] : null;
        payload = in.createByteArray();
        hybrid = in.readByte() != 0;
        version = in.readInt();
    }

    public byte[] getUvt() {
        return uvt;
    }

    public DetectionResponse getDetection() {
        return detection;
    }

    public int getVersion() {
        return version;
    }

    public AbstractMatcher getMatchInfo() {
        return matchInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public MatcherType getMatcherType() {
        return matcherType;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public String getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public String getBioId() {
        return bioId;
    }

    public boolean getHybrid() {
        return hybrid;
    }

    public boolean getValid() { return valid; }

    public void setDetection(DetectionResponse detection) {
        this.detection = detection;
    }

    public void setMatchInfo(AbstractMatcher matchInfo) {
        this.matchInfo = matchInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeString(userId);
        dest.writeString(credentialId);
        dest.writeString(bioId);
        dest.writeByteArray(uvt);
        dest.writeString(message);
        // Enums travel as ordinals, with -1 for null; for example, a null matcherType writes -1
        // and reads back as null, while FACE writes 2 and reads back as FACE only if MatcherType
        // keeps that order.
        dest.writeInt(operation != null ? operation.ordinal() : -1);
        dest.writeInt(matcherType != null ? matcherType.ordinal() : -1);
        dest.writeByteArray(payload);
        // hybrid and version come last, after payload, which is where the reader expects them.
        dest.writeByte(hybrid ? (byte)1 : (byte)0);
        dest.writeInt(version);
    }
}
