/*
 * Carries an error code and message in place of a result; toJson yields an empty string, so
 * callers read the code and message directly.
 */
package com.garletra.fido2.param.client;

import org.json.JSONException;

public class AuthenticatorErrorResponse extends AuthenticatorResponse {
    private int errorCode;
    private final String errorMessage;

    public AuthenticatorErrorResponse(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
    /**
     * The message-only form uses code 0.
     */
    public AuthenticatorErrorResponse(String errorMessage) {
        this.errorCode = 0;
        this.errorMessage = errorMessage;
    }

    public int getCode(){
        return errorCode;
    }

    /**
     * Never returns null: a missing message becomes an empty string here, while toString prints it
     * as null.
     */
    public String getErrorMessage(){
        return errorMessage == null ? "" :errorMessage;
    }

    @Override
    public String toJson() throws JSONException {
        return "";
    }

    @Override
    public String toString() {
        return "AuthenticatorErrorResponse{" +
                "errorCode=" + errorCode +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
