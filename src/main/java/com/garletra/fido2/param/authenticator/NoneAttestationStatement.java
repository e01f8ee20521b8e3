package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

/**
 * Statement of format "none": an empty map.
 */
public class NoneAttestationStatement extends AttestationStatement {

    @Override
    public DataItem encode() {
        return new Map();
    }
}
