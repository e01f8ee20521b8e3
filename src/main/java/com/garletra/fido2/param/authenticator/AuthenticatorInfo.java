/*
 * Plain holder of authenticator capabilities: verification and resident-key flags, identifier
 * bytes, transport, algorithm and supported extension names, with no logic of its own.
 */
package com.garletra.fido2.param.authenticator;

import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.AuthenticatorTransport;

import java.util.Set;

public class AuthenticatorInfo {
    public boolean uv;
    public byte[] aaguid;
    public AuthenticatorTransport transports;
    public boolean rk;
    public Algorithm alg;
    public Set<String> supportExtensions;
}
