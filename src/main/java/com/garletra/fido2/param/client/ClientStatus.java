/*
 * Status codes reported by the client, each carried as a single byte. The codes are not
 * contiguous, and OTHER (127) sits in the middle of the list, so ordinal() does not match
 * getStatus(); compare and serialize by getStatus().
 */
package com.garletra.fido2.param.client;

public enum ClientStatus {
    OK((byte) 0),
    NOT_SUPPORTED((byte) 1),
    UNKNOWN((byte) 2),
    CANCEL((byte) 3),
    TIMEOUT((byte) 5),
    PARAM_ERR((byte) 6),
    TRANSPORTS_EMPTY((byte) 7),
    OTHER((byte) 127),
    NOT_SUPPORTED_ERR((byte) 9),
    INVALID_STATE_ERR((byte) 11),
    SECURITY_ERR((byte) 18),
    NETWORK_ERR((byte) 19),
    ABORT_ERR((byte) 20),
    TIMEOUT_ERR((byte) 23),
    ENCODING_ERR((byte) 27),
    UNKNOWN_ERR((byte) 28),
    CONSTRAINT_ERR((byte) 29),
    DATA_ERR((byte) 30),
    NOT_ALLOWED_ERR((byte) 35),
    ATTESTATION_NOT_PRIVATE_ERR((byte) 36);

    ClientStatus(byte status) {
        this.status = status;
    }

    private final byte status;

    public byte getStatus() {
        return this.status;
    }
}
