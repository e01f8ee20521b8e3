package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import java.util.Collection;

import m1.c_2;
import m1.e_2;
import m1.i_2;
import m1.q_2;
import m1.r_2;

/**
 * Credential record keyed by strings. The wire key "credential" maps to the credentialID field.
 */
public class GetCredentialObject {
    public int timeStamp;
    public byte[] rpID;
    public byte[] credentialID;
    public byte[] displayName;
    public byte[] userId;

    /**
     * Keys that are not q_2, and unknown names, are ignored. Absent fields stay null, or 0 for
     * timeStamp.
     */
    public static GetCredentialObject decode(i_2 map) throws CborException {
        GetCredentialObject obj = new GetCredentialObject();
        Collection<e_2> keys = map.j();
        for (e_2 cborKey : keys) {
            if (cborKey instanceof q_2) {
                String key = ((q_2) cborKey).i();
                if ("timeStamp".equals(key)) {
                    obj.timeStamp = ((r_2) map.i(cborKey)).g().intValue();
                } else if ("rpID".equals(key)) {
                    obj.rpID = ((c_2) map.i(cborKey)).i();
                } else if ("credential".equals(key)) {
                    obj.credentialID = ((c_2) map.i(cborKey)).i();
                } else if ("displayName".equals(key)) {
                    obj.displayName = ((c_2) map.i(cborKey)).i();
                } else if ("userId".equals(key)) {
                    obj.userId = ((c_2) map.i(cborKey)).i();
                }
            }
        }
        return obj;
    }

    /**
     * Returns the map item itself, not bytes, so the caller can nest it inside a larger structure.
     */
    public e_2 encode() throws CborException {
        i_2 map = new i_2();
        // A timeStamp of 0 or below is treated as absent and is not written.
        if (timeStamp > 0) {
            map.k(new q_2("timeStamp"), new r_2(timeStamp));
        }
        if (rpID != null) {
            map.k(new q_2("rpID"), new c_2(rpID));
        }
        if (credentialID != null) {
            map.k(new q_2("credential"), new c_2(credentialID));
        }
        if (displayName != null) {
            map.k(new q_2("displayName"), new c_2(displayName));
        }
        if (userId != null) {
            map.k(new q_2("userId"), new c_2(userId));
        }
        return map;
    }
}
