package com.garletra.fido2.client.logical.facetid.base;

import androidx.annotation.Keep;

import java.util.List;

/**
 * One statement of a Digital Asset Links file (assetlinks.json), read with gson.
 */
@Keep
public class TrustedFacets {
    public List<String> relation;
    public Target target;

    @Keep
    public static class Target {
        public String namespace;
        public String package_name;
        public List<String> sha256_cert_fingerprints;
    }
}
