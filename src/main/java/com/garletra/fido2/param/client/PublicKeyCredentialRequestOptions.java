/*
 * Carries the inputs for requesting an assertion from an existing credential and keeps its own
 * fields alongside the timeout and origin held by the superclass. Fields arrive either through the
 * full constructor or through setters after the empty no-arg constructor. Getters and setters pass
 * the stored references without copying.
 */
package com.garletra.fido2.param.client;

import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;

import java.util.List;
import java.util.Map;

import app.util.FidoLogger;

public class PublicKeyCredentialRequestOptions extends RequestOptions {

    private static final String TAG = "PublicKeyCredentialRequestOptions";

    private byte[] challenge;
    private String rpId;
    private List<PublicKeyCredentialDescriptor> allowList;
    private Map<String, Object> extensions;
    private TokenBinding tokenBinding;
    private byte[] clientDataHash;
    /**
     * isDiscoverCredential is public, defaults to false and is transient, so Java serialization
     * skips it and a deserialized object reads false.
     */
    public transient boolean isDiscoverCredential = false;

    /**
     * clientDataHash is not among the arguments and must be set separately.
     */
    public PublicKeyCredentialRequestOptions(byte[] challenge,
                                             String rpId,
                                             List<PublicKeyCredentialDescriptor> allowList,
                                             Map<String, Object> extensions,
                                             Double timeoutSeconds,
                                             TokenBinding tokenBinding,
                                             String origin) {
        this.challenge = challenge;
        this.rpId = rpId;
        this.allowList = allowList;
        this.extensions = extensions;
        this.timeoutSeconds = timeoutSeconds;
        this.tokenBinding = tokenBinding;
        this.origin = origin;
    }

    /**
     * This constructor does nothing beyond the superclass constructor and, unlike the creation
     * options, does not call setOptions.
     */
    public PublicKeyCredentialRequestOptions() {
    }

    public List<PublicKeyCredentialDescriptor> getAllowList() {
        return allowList;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public byte[] getClientDataHash() {
        return clientDataHash;
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public String getRpId() {
        return rpId;
    }

    public TokenBinding getTokenBinding() {
        return tokenBinding;
    }

    public void setAllowList(List<PublicKeyCredentialDescriptor> allowList) {
        this.allowList = allowList;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    /**
     * Null is ignored and leaves the earlier hash in place. A non-null hash is stored as given,
     * and only its length is logged.
     */
    public void setClientDataHash(byte[] clientDataHash) {
        if (clientDataHash == null) {
            return;
        }
        FidoLogger.info(TAG, "setClientDataHash: " + clientDataHash.length);
        this.clientDataHash = clientDataHash;
    }

    public void setExtensions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setRpId(String rpId) {
        this.rpId = rpId;
    }

    public void setTokenBinding(TokenBinding tokenBinding) {
        this.tokenBinding = tokenBinding;
    }

}
