/*
 * A plain record of a credential change: a STATUS byte value, the affected credential strings and
 * a time.
 */
package com.garletra.fido2.passkey.hand;

import java.util.List;

public class NotifyData {

    public enum STATUS {
        CREATE((byte) 0x01),
        UPDATE((byte) 0x02),
        DELETE((byte) 0x03);

        public final byte value;

        STATUS(byte b) {
            value = b;
        }
    }

    /**
     * Holds the value byte of a STATUS constant, 0x01 to 0x03.
     */
    public byte status; // STATUS
    public List<String> credentials;
    public long time;
}
