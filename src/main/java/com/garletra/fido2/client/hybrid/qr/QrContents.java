/*
 * Holds the fields of a hybrid-transport QR payload and converts between its raw CBOR bytes and a
 * decimal digit string. bytesToDigits writes each 7-byte block, read little-endian, as 17 digits
 * and a shorter tail as a fixed digit count. digitsToBytes undoes this with the help of
 * bigIntToBytes. parseQr fills publicKey, qrKey, supportDomains, timestamp, supportLink and
 * operation from a CBOR map. decodeDomain turns a two-byte code into a relay host name, either by
 * table lookup or by hashing, and getQrKeyHex derives a hex value from qrKey.
 */
package com.garletra.fido2.client.hybrid.qr;

import android.text.TextUtils;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.AkException;

import app.noise.Hkdf;

import co.nstant.in.cbor.CborDecoder;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.FidoLogger;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Number;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;

public abstract class QrContents {
    private static final String TAG = "QrContents";

    /**
     * Null until the encoder subclass decrypts advert data and copies these identifiers out of it;
     * getRoutingIdHex reads routingId.
     */
    public byte[] clientId = null;
    public byte[] routingId = null;

    public byte[] domainCode = null;

    /**
     * Each constant carries the short string written under CBOR key 5, and toString returns that
     * string, so the encoder can write it directly.
     */
    public enum Operation {
        REG("mc"),
        SIGN("ga");

        private final String value;

        Operation(String value) {
            this.value = value;
        }

        public static Operation[] allValues() {
            return new Operation[]{REG, SIGN};
        }

        /**
         * Returns null for a string that matches no constant, including null, since no constant
         * holds a null value.
         */
        public static Operation fromValue(String value) {
            for (Operation op : Operation.values()) {
                if (TextUtils.equals(op.value, value)) {
                    return op;
                }
            }
            return null;
        }

        @Override
        public final String toString() {
            return value;
        }
    }


    /**
     * Returns null for null input. Each block of 7 bytes is reversed so its first byte is least
     * significant, then left-padded to 17 digits, which is enough because 2^56−1 has 17 digits.
     * Example: 01 00 00 00 00 00 00 becomes the value 1 and then "00000000000000001".
     */
    public String bytesToDigits(byte[] input) {
        if (input == null)
            return null;

        StringBuilder builder = new StringBuilder();

        // Works on a copy, so reversing the tail below does not change the caller's array.
        byte[] dup = Arrays.copyOf(input, input.length);
        while (dup.length >= 7) {// take 7 bytes as block which length is 17 decimal digits.
            byte[] buf = new byte[7];
            System.arraycopy(dup, 0, buf, 0, buf.length);
            ByteUtils.reverse(buf);
            BigInteger pre = new BigInteger(1, buf);
            String decimalStr = pre.toString(10);
            for (int i = 0; i < 17 - decimalStr.length(); i++) {
                builder.append("0");
            }
            builder.append(decimalStr);
            byte[] newBytes = new byte[dup.length - buf.length];
            System.arraycopy(dup, buf.length, newBytes, 0, dup.length - buf.length);
            dup = newBytes;
        }

        if (dup.length > 0) {// remain bytes
            // decimal digit count for 1..6 remaining bytes, one nibble each
            int digit = 0x0fda8530;
            // Picks the nibble for the tail length: 1 byte gives 3 digits, 2 give 5, 3 give 8, 4
            // give 10, 5 give 13 and 6 give 15. These are the tail lengths that digitsToBytes
            // accepts.
            digit >>= dup.length * 4;
            digit &= 0x0f;

            ByteUtils.reverse(dup);
            BigInteger remain = new BigInteger(1, dup);

            String decimalStr = remain.toString(10);
            for (int i = 0; i < digit - decimalStr.length(); i++) {
                builder.append("0");
            }
            builder.append(decimalStr);
        }

        return builder.toString();
    }

    /**
     * The code must be exactly two bytes, read little-endian. Values 0–255 index relayDomains and
     * throw if they are past its end; for example {0x01, 0x00} gives index 1, the second entry.
     * Larger values are hashed into a generated name.
     */
    public String decodeDomain(byte[] domainCode) throws AkException {
        if (domainCode.length != 2) {
            throw new AkException((byte) 11);
        }

        byte[] dup = {domainCode[1], domainCode[0]};

        BigInteger domainCodeB = new BigInteger(1, dup);
        int domainCodeint = domainCodeB.intValue();
        if (domainCodeint >= 0 && domainCodeint < 256) {
            if (domainCodeint >= relayDomains.length) {
                throw new AkException((byte) 11);
            }
            return relayDomains[domainCodeint];
        } else {
            // The hash input is domainTag, then both code bytes in their original order, then one
            // zero byte.
            byte[] eid = domainTag;
            ByteBuffer byteBuffer = ByteBuffer.allocate(eid.length + domainCode.length + 1);
            byteBuffer.put(eid);
            byteBuffer.put(domainCode);
            byteBuffer.put((byte) 0);
            byte[] input = byteBuffer.array();
            byte[] digest;

            try {
                digest = CryptoUtil.sha256(input);
            } catch (Exception e) {
                FidoLogger.info(TAG, "digest failed");
                throw new AkException((byte) 11);
            }
            // Uses the first 8 digest bytes. The low 2 bits choose one of four suffixes, and the
            // other 62 bits become base-32 letters, five bits per letter with the least
            // significant bits first. The unsigned shift stops sign bits from filling in, so the
            // label has at most 13 letters.
            byte[] caBLEv2buf = new byte[8];
            System.arraycopy(digest, 0, caBLEv2buf, 0, caBLEv2buf.length);
            long caBLEv2Proc = ByteUtils.bytesToLong(caBLEv2buf, 0);

            int suffix = (int) (caBLEv2Proc & 3);
            caBLEv2Proc >>>= 2;

            StringBuilder builder = new StringBuilder();
            builder.append("cable");
            builder.append(".");
            while (caBLEv2Proc != 0) {
                char ch = base32Chars.charAt((int) (caBLEv2Proc & 0x1f));
                builder.append(ch);
                caBLEv2Proc >>>= 5;
            }
            builder.append(domainSuffixes[suffix & 3]);

            String domain = builder.toString();
            FidoLogger.info(TAG, "decodeDomain:" + domain);
            return domain;
        }
    }


    public byte[] publicKey;
    public byte[] qrKey;
    public int supportDomains;
    public long timestamp;
    public boolean supportLink;
    public QrContents.Operation operation;
    public byte[] extraBytes = null;
    /**
     * Its length is also what the encoder writes as supportDomains, so codes below that length
     * resolve by lookup.
     */
    public static final String[] relayDomains = {"cable.ua5v.com", "cable.auth.com"};
    public static final byte[] domainTag = {0x63, 0x61, 0x42, 0x4c, 0x45, 0x76, 0x32, 0x20, 0x74, 0x75, 0x6e, 0x6e, 0x65, 0x6c, 0x20, 0x73, 0x65, 0x72, 0x76, 0x65, 0x72, 0x20, 0x64, 0x6f, 0x6d, 0x61, 0x69, 0x6e};
    public static final String[] domainSuffixes = {".com", ".org", ".net", ".info"};
    private static final String base32Chars = "abcdefghijklmnopqrstuvwxyz234567";


    /**
     * Reads one CBOR map with integer keys 0–5 into the fields and skips other keys. Returns false
     * when the contents are no CBOR or a field has the wrong type.
     */
    public boolean parseQr(byte[] contents) {
        FidoLogger.info(TAG, "decodeQr");
        boolean result = false;
        try {
            List<DataItem> objects = CborDecoder.decode(contents);
            if (objects.size() == 1 && objects.get(0) instanceof Map) {
                Map map = (Map) objects.get(0);
                // Keys that are not numbers, and numeric keys other than 0–5, are skipped. A wrong
                // value type throws ClassCastException and gives false, but fields set before that
                // point keep their new values.
                for (DataItem co : (Collection<DataItem>) map.getKeys()) {
                    if (co instanceof Number) {
                        int key = ((Number) co).getValue().intValue();
                        if (key == 0) {
                            this.publicKey = ((ByteString) map.get(co)).getBytes();
                            FidoLogger.debug(TAG, "decodeQr publicKey:" + ByteUtils.toHex(this.publicKey));
                        } else if (key == 1) {
                            this.qrKey = ((ByteString) map.get(co)).getBytes();
                            FidoLogger.debug(TAG, "decodeQr qrKey received");
                        } else if (key == 2) {
                            this.supportDomains = ((Number) map.get(co)).getValue().intValue();
                            FidoLogger.debug(TAG, "decodeQr supportDomains:" + this.supportDomains);
                        } else if (key == 3) {
                            this.timestamp = ((Number) map.get(co)).getValue().longValue();
                            FidoLogger.debug(TAG, "decodeQr timestamp:" + this.timestamp);
                        } else if (key == 4) {
                            // True only for the CBOR true value; any other simple value gives
                            // false.
                            this.supportLink = (SimpleValue) map.get(co) == SimpleValue.TRUE;
                            FidoLogger.debug(TAG, "decodeQr supportLink:" + this.supportLink);
                        } else if (key == 5) {
                            // An unknown operation string stores null rather than failing.
                            this.operation = QrContents.Operation.fromValue(((UnicodeString) map.get(co)).getString());
                            FidoLogger.debug(TAG, "decodeQr operation:" + this.operation);
                        }
                    }
                }
            }
            result = true;
        } catch (CborException | ClassCastException e) {
            result = false;
        }
        return result;
    }

    /**
     * Inverse of bytesToDigits. Each 17-digit group becomes 7 little-endian bytes. For example,
     * "00000000000000001" gives {1} from BigInteger, which is padded to 7 bytes and reversed to 01
     * 00 00 00 00 00 00.
     */
    public byte[] digitsToBytes(String digits) {
        List<byte[]> list = new ArrayList<>();
        int totalLen = 0;
        // A non-digit character makes the BigInteger constructor throw NumberFormatException,
        // which is not caught here.
        while (digits.length() >= 17) {
            String sub = digits.substring(0, 17);
            byte[] split = bigIntToBytes(new BigInteger(sub, 10), true);
            list.add(split);
            digits = digits.substring(17);
            totalLen += split.length;
        }

        if (digits.length() > 0) {
            int remainCount = 1;
            // Only tail lengths that bytesToDigits can produce are accepted; any other length
            // returns null.
            switch (digits.length()) {
                case 13:
                    remainCount = 5;
                    break;
                case 10:
                    remainCount = 4;
                    break;
                case 8:
                    remainCount = 3;
                    break;
                case 5:
                    remainCount = 2;
                    break;
                case 3:
                    remainCount = 1;
                    break;
                case 15:
                    remainCount = 6;
                    break;
                default:
                    FidoLogger.error(TAG, "remain bytes parse failed");
                    return null;
            }
            // The tail is decoded without 7-byte fill, then zero-padded on its high-order end up
            // to remainCount. Example: "00001" gives value 1, then {1}, then {1, 0} for two bytes.
            // A zero tail gives an empty array that padding turns into zeros.
            byte[] remain = bigIntToBytes(new BigInteger(digits, 10), false);
            remain = Arrays.copyOf(remain, Math.max(remain.length, remainCount));
            list.add(Arrays.copyOfRange(remain, remain.length - remainCount, remain.length));
            FidoLogger.info(TAG, "remain bytes length:" + remainCount);
            totalLen += remainCount;
        }

        // totalLen counts every block added, so the buffer is exactly filled and its backing array
        // is the result.
        ByteBuffer byteBuffer = ByteBuffer.allocate(totalLen);
        for (byte[] arr : list) {
            byteBuffer.put(arr);
        }
        byte[] result = byteBuffer.array();

        FidoLogger.info(TAG, "digitsToBytes result length:" + result.length);

        return result;
    }

    public byte[] getExtraBytes() {
        return extraBytes;
    }

    /**
     * toByteArray is big-endian and adds a leading zero sign byte when the top bit is set, which
     * is stripped here. For zero, the single {0} becomes empty. With fill, the bytes are
     * right-aligned in 7 bytes; reversing then makes the array little-endian.
     */
    public final byte[] bigIntToBytes(BigInteger bigInteger, boolean fill) {
        byte[] dup = bigInteger.toByteArray();
        if ((dup[0] & 0xff) == 0) {
            dup = Arrays.copyOfRange(dup, 1, dup.length);
        }

        if (fill && dup.length < 7) {
            byte[] newArr = new byte[7];
            System.arraycopy(dup, 0, newArr, 7 - dup.length, dup.length);
            dup = newArr;
        }

        ByteUtils.reverse(dup);
        return dup;
    }


    public Operation getOperation() {
        return operation;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getQrKey() {
        return qrKey;
    }

    public String getRoutingIdHex() {
        return ByteUtils.toHex(routingId);
    }

    /**
     * HKDF over qrKey with no salt and the little-endian int 2 as info gives 16 bytes. The encoder
     * uses info 1 for its advert keys, so these outputs differ.
     */
    public String getQrKeyHex() {
        byte[] derived = Hkdf.hkdfWithoutSalt(qrKey, ByteUtils.intToBytesLittleEndian(2), 16);
        return ByteUtils.toHex(derived);
    }
}
