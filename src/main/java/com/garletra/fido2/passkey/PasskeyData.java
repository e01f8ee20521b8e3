/*
 * Holds one passkey record and converts it to and from a fixed 690-byte block. decode walks the
 * block with a cursor that advances by each field's fixed slot size. Before every variable field
 * it reads a 2-byte little-endian length, then turns text fields into UTF-8 strings and binary
 * fields into Base64 strings. encode writes the same layout back, decoding the Base64 fields, and
 * leaves unused slot bytes zero.
 */
package com.garletra.fido2.passkey;

import androidx.annotation.Keep;

import app.util.ByteUtils;

@Keep
public class PasskeyData {

    private int timeStamp;
    private String rpID;
    private String username;
    private String userID;
    private String clientDataHash;
    private String typeAk;
    private String keyHandle;
    private int signCounter;
    private String credential;


    /**
     * Copies exactly length bytes from start, and throws if that range runs past the end of src.
     */
    private byte[] arraycopy(byte[] src, int start, int length) {
        byte[] ret = new byte[length];
        System.arraycopy(src, start, ret, 0, length);
        return ret;
    }

    /**
     * Reads a 2-byte little-endian length at start and returns that many bytes after it. For
     * example, bytes 0x05 0x00 give 5, and the copy runs from start+2 to start+6.
     */
    private byte[] arraycopy(byte[] src, int start) {
        int len;
        byte[] temp = new byte[4];
        System.arraycopy(src, start, temp, 0, 2);
        len = array2Int(temp);
        byte[] ret = new byte[len];
        System.arraycopy(src, start + 2, ret, 0, len);
        return ret;
    }

    private int array2Int(byte[] res) {
        // Accepts only a 4-byte array; any other input yields -1.
        if (res == null || res.length != 4) {
            return -1;
        }
        // Little-endian: {0x10,0x00,0x00,0x00} gives 16, and the upper two bytes stay zero when
        // only two are filled, capping lengths at 65535.
        return ((res[0] & 0xff) | ((res[1] & 0xff) << 8) | ((res[2] & 0xff) << 16) | ((res[3] & 0xff) << 24));
    }

    /**
     * The inverse of array2Int. Callers that copy only the first two bytes keep just the low 16
     * bits.
     */
    private byte[] int2Array(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) (value & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[3] = (byte) ((value >> 24) & 0xFF);
        return src;
    }

    /**
     * 底层透过身份标签时返回的结果解析
     * 除 timeStamp、signCounter、credential 外，每个字段前有 2 byte 长度
     * 1. timeStamp 4 byte
     * 2. rpID 128 byte, String
     * 3. username 128 byte, String
     * 4. userID 32 byte, base64编码
     * 5. clientDataHash 32 byte, base64
     * 6. typeAk 128 byte, base64
     * 7. keyHandle 128 byte, base64
     * 8. signCounter 2 byte
     * 9. credential 96 byte, base64
     */

    public void decode(byte[] arg) throws PasskeyException {
        // 690 = 4 + 130 + 130 + 34 + 34 + 130 + 130 + 2 + 96, the sum of all slots including their
        // length prefixes.
        if ((arg == null) || (arg.length != 690)) {
            throw new PasskeyException((byte) 0x04);
        }
        int start = 0;

        byte[] temp = arraycopy(arg, start, 4);
        timeStamp = array2Int(temp);
        start += temp.length;

        temp = arraycopy(arg, start);
        rpID = ByteUtils.toUtf8String(temp);
        // The cursor skips the prefix plus the full 128-byte slot, not the declared length, so
        // rpID always occupies offsets 4 to 133.
        start += 2 + 128;

        temp = arraycopy(arg, start);
        username = ByteUtils.toUtf8String(temp);
        start += 2 + 128;

        temp = arraycopy(arg, start);
        userID = ByteUtils.base64Encode(temp);
        start += 2 + 32;

        temp = arraycopy(arg, start);
        clientDataHash = ByteUtils.base64Encode(temp);
        start += 2 + 32;

        temp = arraycopy(arg, start);
        typeAk = ByteUtils.base64Encode(temp);
        start += 2 + 128;

        temp = arraycopy(arg, start);
        keyHandle = ByteUtils.base64Encode(temp);
        start += 2 + 128;

        temp = new byte[4];
        // Only two bytes are stored at offset 592, so the counter ranges from 0 to 65535 and is
        // read little-endian like the lengths.
        System.arraycopy(arraycopy(arg, start, 2), 0, temp, 0, 2);
        signCounter = array2Int(temp);
        start += 2;

        // The credential has no length prefix and fills the last 96 bytes, offsets 594 to 689.
        temp = arraycopy(arg, start, 96);
        credential = ByteUtils.base64Encode(temp);
    }

    public byte[] encode() {
        byte[] tmp;
        int start = 0;
        // A new array starts all zero, so bytes past each field's actual length act as padding.
        byte[] ret = new byte[690];
        tmp = int2Array(timeStamp);
        System.arraycopy(tmp, 0, ret, start, tmp.length);
        start += tmp.length;

        tmp = ByteUtils.toUtf8Bytes(rpID);
        // Only the low two bytes of the length are written, matching the prefix that decode reads.
        System.arraycopy(int2Array(tmp.length), 0, ret, start, 2);
        System.arraycopy(tmp, 0, ret, 2 + start, tmp.length);
        start += 128 + 2;

        tmp = ByteUtils.toUtf8Bytes(username);
        System.arraycopy(int2Array(tmp.length), 0, ret, start, 2);
        System.arraycopy(tmp, 0, ret, 2 + start, tmp.length);
        start += 128 + 2;

        tmp = ByteUtils.base64Decode(userID);
        System.arraycopy(int2Array(tmp.length), 0, ret, start, 2);
        System.arraycopy(tmp, 0, ret, 2 + start, tmp.length);
        start += 32 + 2;

        tmp = ByteUtils.base64Decode(clientDataHash);
        System.arraycopy(int2Array(tmp.length), 0, ret, start, 2);
        System.arraycopy(tmp, 0, ret, 2 + start, tmp.length);
        start += 32 + 2;

        tmp = ByteUtils.base64Decode(typeAk);
        System.arraycopy(int2Array(tmp.length), 0, ret, start, 2);
        System.arraycopy(tmp, 0, ret, 2 + start, tmp.length);
        start += 128 + 2;

        tmp = ByteUtils.base64Decode(keyHandle);
        System.arraycopy(int2Array(tmp.length), 0, ret, start, 2);
        System.arraycopy(tmp, 0, ret, 2 + start, tmp.length);
        start += 128 + 2;

        tmp = int2Array(signCounter);
        System.arraycopy(tmp, 0, ret, start, 2);
        start += 2;

        // Written without a prefix at offset 594, mirroring decode.
        tmp = ByteUtils.base64Decode(credential);
        System.arraycopy(tmp, 0, ret, start, tmp.length);

        return ret;
    }


    public String getRpID() {
        return rpID;
    }

    public String getCredential() {
        return credential;
    }

}
