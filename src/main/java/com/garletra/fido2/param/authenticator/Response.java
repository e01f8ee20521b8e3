/*
 * Base for responses: a status byte plus a CBOR encoding that each subclass supplies.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

public abstract class Response {

    public byte status;

    public abstract byte[] encode() throws CborException;
}
