/*
 * Holds the four optional authenticator selection settings and renders them as a JSON object. Each
 * field may stay null, and toJSONObject writes only the ones that are set, so an instance built
 * with the no-argument constructor becomes an empty object.
 */
package com.garletra.fido2.param.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorSelectionCriteria {

    private Attachment authenticatorAttachment;
    private Boolean requireResidentKey;
    private ResidentKeyRequirement residentKey;
    private UserVerificationRequirement userVerification;

    public AuthenticatorSelectionCriteria() {}

    /**
     * The parameter order is attachment, resident key requirement, the Boolean flag, then user
     * verification. This differs from the field order, so positional calls must follow this
     * signature.
     */
    public AuthenticatorSelectionCriteria(Attachment authenticatorAttachment, ResidentKeyRequirement residentKey, Boolean requireResidentKey, UserVerificationRequirement userVerification) {
        this.authenticatorAttachment = authenticatorAttachment;
        this.residentKey = residentKey;
        this.requireResidentKey = requireResidentKey;
        this.userVerification = userVerification;
    }

    public Attachment getAuthenticatorAttachment() {
        return authenticatorAttachment;
    }

    public void setRequireResidentKey(Boolean v) {
        this.requireResidentKey = v;
    }

    public  void setAuthenticatorAttachment (Attachment v){
        this.authenticatorAttachment = v;
    }
    public  void setResidentKey (ResidentKeyRequirement v){
        this.residentKey = v;
    }

    public  void setUserVerification (UserVerificationRequirement v){
        this.userVerification= v;
    }

    public UserVerificationRequirement getUserVerification() {
        return userVerification;
    }

    public ResidentKeyRequirement getResidentKey() {
        return residentKey;
    }

    /**
     * Returns the boxed value, which is null when it was never set; unboxing it directly in a
     * condition would then throw a NullPointerException.
     */
    public Boolean isRequireResidentKey() {
        return requireResidentKey;
    }


    /**
     * Enum fields are written through their value text rather than the constant name, and the
     * Boolean is unboxed only after its null check. For example, with only residentKey set to
     * PREFERRED the result is {"residentKey":"preferred"}.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();

        if (this.authenticatorAttachment != null) {
            jo.put("authenticatorAttachment", this.authenticatorAttachment.value);
        }
        if (this.requireResidentKey != null) {
            jo.put("requireResidentKey",this.requireResidentKey.booleanValue());
        }
        if (this.residentKey != null) {
            jo.put("residentKey",this.residentKey.value);
        }
        if (this.userVerification != null) {
            jo.put("userVerification",this.userVerification.value);
        }

        return jo;
    }

}
