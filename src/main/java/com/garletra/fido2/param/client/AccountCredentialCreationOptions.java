/*
 * Creation options for an account credential that add one operation to the inherited registration
 * options: clearing the resident-key requirement. The constructor passes every argument unchanged
 * to the parent, so any checks or defaults come from there.
 */
package com.garletra.fido2.param.client;

import androidx.annotation.Keep;

import com.garletra.fido2.param.model.AttestationConveyancePreference;
import com.garletra.fido2.param.model.AuthenticatorSelectionCriteria;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.PublicKeyCredentialRpEntity;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import java.util.List;
import java.util.Map;

@Keep
public class AccountCredentialCreationOptions extends PublicKeyCredentialCreationOptions {

    public AccountCredentialCreationOptions(byte[] challenge, PublicKeyCredentialRpEntity rp,
                                            PublicKeyCredentialUserEntity user, List<PublicKeyCredentialParameters> parameters,
                                            List<PublicKeyCredentialDescriptor> excludeList,Map<String, Object> extensions,
                                            AuthenticatorSelectionCriteria authenticatorSelection,
                                            AttestationConveyancePreference attestationPreference,TokenBinding tokenBinding,Double timeout
            ,String origin) {
        super(challenge, rp, user, parameters, excludeList,extensions,
                authenticatorSelection, attestationPreference,tokenBinding,timeout, origin);
    }

    /**
     * Sets both the boolean requireResidentKey and the residentKey preference to null on the held
     * selection object, so later readers see neither as set. Does nothing when no selection
     * criteria were given. The criteria object is changed in place, so anything else holding the
     * same object sees the change.
     */
    public void removeResidentKey(){
        AuthenticatorSelectionCriteria authenticatorSelectionCriteria = this.getAuthenticatorSelection();
        if(authenticatorSelectionCriteria != null){
            authenticatorSelectionCriteria.setRequireResidentKey(null);
            authenticatorSelectionCriteria.setResidentKey(null);
        }
    }
}
