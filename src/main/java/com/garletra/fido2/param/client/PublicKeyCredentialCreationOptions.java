/*
 * Carries the inputs for creating a new credential and keeps its own fields alongside the timeout
 * and origin held by the superclass. Callers either pass everything to the full constructor, or
 * start from the no-arg constructor and then fill fields through setters. That constructor applies
 * the superclass's setOptions. Every getter and setter hands over the stored reference, so arrays,
 * lists and the map are shared with the caller rather than copied. The client data hash is the one
 * field only a setter can fill, and that setter ignores null.
 */
package com.garletra.fido2.param.client;

import com.garletra.fido2.param.model.AttestationConveyancePreference;
import com.garletra.fido2.param.model.AuthenticatorSelectionCriteria;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.PublicKeyCredentialRpEntity;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import java.util.List;
import java.util.Map;

import app.util.FidoLogger;

public class PublicKeyCredentialCreationOptions extends RequestOptions {

    private static final String TAG = "PublicKeyCredentialCreationOptions";

    /**
     * challenge is held by reference, so changing the caller's array after construction changes
     * what this object reports.
     */
    private byte[] challenge;
    private PublicKeyCredentialRpEntity rp;
    private PublicKeyCredentialUserEntity user;
    private List<PublicKeyCredentialParameters> pubKeyCredParams;
    private List<PublicKeyCredentialDescriptor> excludeList;
    /**
     * extensions is keyed by String with values of any type, and it is stored and returned as the
     * same Map instance.
     */
    private Map<String, Object> extensions;
    private AuthenticatorSelectionCriteria authenticatorSelection;
    private AttestationConveyancePreference attestation;
    private TokenBinding tokenBinding;
    /**
     * clientDataHash is not an argument of either constructor.
     */
    private byte[] clientDataHash;


    /**
     * Stores each argument as given, with no null checks or copies, and does not call setOptions.
     * clientDataHash stays null until setClientDataHash is called.
     */
    public PublicKeyCredentialCreationOptions(byte[] challenge,
                                              PublicKeyCredentialRpEntity rp,
                                              PublicKeyCredentialUserEntity user,
                                              List<PublicKeyCredentialParameters> pubKeyCredParams,
                                              List<PublicKeyCredentialDescriptor> excludeList,
                                              Map<String, Object> extensions,
                                              AuthenticatorSelectionCriteria authenticatorSelection,
                                              AttestationConveyancePreference attestation,
                                              TokenBinding tokenBinding,
                                              Double timeoutSeconds,
                                              String origin) {
        this.challenge = challenge;
        this.rp = rp;
        this.user = user;
        this.pubKeyCredParams = pubKeyCredParams;
        this.excludeList = excludeList;
        this.extensions = extensions;
        this.authenticatorSelection = authenticatorSelection;
        this.attestation = attestation;
        this.tokenBinding = tokenBinding;
        this.timeoutSeconds = timeoutSeconds;
        this.origin = origin;
    }

    /**
     * Only this constructor runs setOptions and the full constructor skips it, so the two
     * constructors can leave the superclass in different states.
     */
    public PublicKeyCredentialCreationOptions() {
        // 默认参数设置
        this.setOptions();
    }


    public AttestationConveyancePreference getAttestation() {
        return attestation;
    }

    public AuthenticatorSelectionCriteria getAuthenticatorSelection() {
        return authenticatorSelection;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public byte[] getClientDataHash() {
        return clientDataHash;
    }

    public List<PublicKeyCredentialDescriptor> getExcludeList() {
        return excludeList;
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public List<PublicKeyCredentialParameters> getPubKeyCredParams() {
        return pubKeyCredParams;
    }

    public PublicKeyCredentialRpEntity getRp() {
        return rp;
    }

    public TokenBinding getTokenBinding() {
        return tokenBinding;
    }

    public PublicKeyCredentialUserEntity getUser() {
        return user;
    }

    public void setAttestation(AttestationConveyancePreference attestation) {
        this.attestation = attestation;
    }

    public void setAuthenticatorSelection(AuthenticatorSelectionCriteria authenticatorSelection) {
        this.authenticatorSelection = authenticatorSelection;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    /**
     * A null argument returns early and keeps the previous hash, so this setter cannot clear it.
     * Only the length is logged: a 32-byte hash logs 32, never its bytes.
     */
    public void setClientDataHash(byte[] clientDataHash) {
        if (clientDataHash == null) {
            return;
        }
        FidoLogger.info(TAG, "setClientDataHash: " + clientDataHash.length);
        this.clientDataHash = clientDataHash;
    }

    public void setExcludeList(List<PublicKeyCredentialDescriptor> excludeList) {
        this.excludeList = excludeList;
    }

    public void setExtensions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setPubKeyCredParams(List<PublicKeyCredentialParameters> pubKeyCredParams) {
        this.pubKeyCredParams = pubKeyCredParams;
    }

    public void setRp(PublicKeyCredentialRpEntity rp) {
        this.rp = rp;
    }

    public void setTokenBinding(TokenBinding tokenBinding) {
        this.tokenBinding = tokenBinding;
    }

    public void setUser(PublicKeyCredentialUserEntity user) {
        this.user = user;
    }

}
