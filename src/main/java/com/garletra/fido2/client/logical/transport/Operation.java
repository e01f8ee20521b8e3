package com.garletra.fido2.client.logical.transport;

/**
 * The two FIDO operations a local authenticator runs: registration and signing.
 */
public enum Operation {
    REG,
    SIGN
}
