/*
 * Carries one stored credential record and converts it to and from a CBOR map keyed by text
 * strings: `timeStamp`, `rpID`, `credential`, `displayName` and `userId`. The CBOR key
 * `credential` maps to the `credentialID` field.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.util.Collection;

public class GetCredentialObject {
    /**
     * An unset value of 0 is left out by `encode`, and so is any negative value.
     */
    public int timeStamp;
    public byte[] rpID;
    public byte[] credentialID;
    public byte[] displayName;
    public byte[] userId;

    /**
     * Keys that are not UnicodeString, and unknown names, are ignored. Absent fields stay null, or 0 for
     * timeStamp.
     */
    public static GetCredentialObject decode(Map map) throws CborException {
        GetCredentialObject obj = new GetCredentialObject();
        Collection<DataItem> keys = map.getKeys();
        for (DataItem cborKey : keys) {
            if (cborKey instanceof UnicodeString) {
                String key = ((UnicodeString) cborKey).getString();
                if ("timeStamp".equals(key)) {
                    // `intValue()` keeps only the low 32 bits of the BigInteger, so very large
                    // timestamps wrap.
                    obj.timeStamp = ((UnsignedInteger) map.get(cborKey)).getValue().intValue();
                } else if ("rpID".equals(key)) {
                    obj.rpID = ((ByteString) map.get(cborKey)).getBytes();
                } else if ("credential".equals(key)) {
                    obj.credentialID = ((ByteString) map.get(cborKey)).getBytes();
                } else if ("displayName".equals(key)) {
                    obj.displayName = ((ByteString) map.get(cborKey)).getBytes();
                } else if ("userId".equals(key)) {
                    obj.userId = ((ByteString) map.get(cborKey)).getBytes();
                }
            }
        }
        return obj;
    }

    /**
     * Each field is written only when set: a null array or a `timeStamp` of zero or less leaves
     * its key out, so an all-default object encodes as an empty map.
     */
    public DataItem encode() throws CborException {
        Map map = new Map();
        if (timeStamp > 0) {
            map.put(new UnicodeString("timeStamp"), new UnsignedInteger(timeStamp));
        }
        if (rpID != null) {
            map.put(new UnicodeString("rpID"), new ByteString(rpID));
        }
        if (credentialID != null) {
            map.put(new UnicodeString("credential"), new ByteString(credentialID));
        }
        if (displayName != null) {
            map.put(new UnicodeString("displayName"), new ByteString(displayName));
        }
        if (userId != null) {
            map.put(new UnicodeString("userId"), new ByteString(userId));
        }
        return map;
    }
}
