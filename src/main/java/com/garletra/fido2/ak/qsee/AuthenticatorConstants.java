/*
 * Holds shared constants for the local authenticator transport: extension keys looked up in
 * request options, byte indexes that pick the target authenticator and prefix each daemon request,
 * operation codes, and the user-verification and key-protection byte patterns matched against a
 * decoded CUVM extension.
 */
package com.garletra.fido2.ak.qsee;

public class AuthenticatorConstants {

    public static final String EXTENSION_DEVICE_ID = "GMKeyID";
    public static final String EXTENSION_CERTIFICATE = "GMCert";
    public static final String EXTENSION_CERTIFICATE_UVM = "CUVM";
    public static final String EXTENSION_SIMPLE_TRANSACTION = "txAuthSimple";

    /**
     * TeeTransport picks one of these indexes from the request extensions, falling back to
     * INDEX_DEFAULT, and sends it as the first byte of each daemon request.
     */
    public static final byte INDEX_DEFAULT = 0;
    public static final byte INDEX_DEVICE_ID = 1;
    public static final byte INDEX_CERTIFICATE_FINGERPRINT_TEE = 2;
    public static final byte INDEX_CERTIFICATE_FINGERPRINT_SE = 3;
    public static final byte INDEX_CERTIFICATE_PIN_TEE = 4;
    public static final byte INDEX_CERTIFICATE_PIN_SE = 5;
    public static final byte INDEX_CERTIFICATE_FACE_TEE = 6;
    public static final byte INDEX_CERTIFICATE_FACE_SE = 7;

    /**
     * TeeTransport.getOperation returns these from the exchange's first byte: 0x01, 0x02 and 0x07
     * map to REG, AUTH and RESET, and anything else maps to NORMAL.
     */
    public static final short OP_NORMAL = 0;
    public static final short OP_REG = 1;
    public static final short OP_AUTH = 2;
    public static final short OP_RESET = 3;

    /**
     * These are compared with bytes 0 to 3 of the decoded CUVM value, and the key-protection
     * patterns below with bytes 4 and 5.
     */
    public static final byte[] USER_VERIFY_FINGERPRINT = new byte[]{0x00, 0x00, 0x00, 0x02};
    public static final byte[] USER_VERIFY_PASSCODE = new byte[]{0x00, 0x00, 0x00, 0x04};
    public static final byte[] USER_VERIFY_FACEPRINT = new byte[]{0x00, 0x00, 0x00, 0x10};

    public static final byte[] KEY_PROTECTION_TEE = new byte[]{0x00, 0x04};
    public static final byte[] KEY_PROTECTION_SECURE_ELEMENT = new byte[]{0x00, 0x08};

    /*extension param type*/
    public static final short TAG_CERT_AUTH_TRANSACTION = (short) 0x8A01;
    public static final short TAG_CERT_AUTH_TRADE_BASE = (short) 0x8A02;

    public static final short TAG_CERT_AUTH_TRADE_ISHOW = (short) 0x8A03;
    public static final short TAG_CERT_AUTH_TRADE_SHOWDATA = (short) 0x8A04;
}
