// Stand-in for the vendor attestation SDK's request (see SrpClient): the nonce to attest.
package com.oplus.omes.srp.sysintegrity;

public class AttestParam {
    final byte[] nonce;
    final boolean compatMode;

    private AttestParam(Builder builder) {
        this.nonce = builder.nonce;
        this.compatMode = builder.compatMode;
    }

    public static class Builder {
        private byte[] nonce = new byte[0];
        private boolean compatMode;

        public Builder setCompatMode(boolean compatMode) {
            this.compatMode = compatMode;
            return this;
        }

        public Builder setNonce(byte[] nonce) {
            this.nonce = nonce;
            return this;
        }

        public AttestParam build() {
            return new AttestParam(this);
        }
    }
}
