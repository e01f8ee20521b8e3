package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

import java.util.ArrayList;
import java.util.List;

/**
 * Statement of format "fido-u2f": the U2F registration signature and the attestation
 * certificate, followed by any CA certificates, as x5c.
 */
public class FidoU2fAttestationStatement extends AttestationStatement {
    public byte[] sig;
    public List<byte[]> x5c;

    public FidoU2fAttestationStatement(byte[] sig, byte[] attestationCertificate, List<byte[]> caCertificates) {
        this.sig = sig;
        if (attestationCertificate != null) {
            this.x5c = new ArrayList<>();
            this.x5c.add(attestationCertificate);
            if (caCertificates != null) {
                this.x5c.addAll(caCertificates);
            }
        }
    }

    @Override
    public DataItem encode() {
        Map map = new Map();
        putSigAndCerts(map, sig, x5c);
        return map;
    }
}
