/*
 * Outcome of a passkey prompt: a RESULT and, when one was picked, the chosen credential; unlike
 * the data classes, it is not Parcelable.
 */
package com.garletra.fido2.client.logical.transport.local;

public class PasskeyResult {
    public final RESULT result;
    /**
     * Left null by the single-argument constructor.
     */
    public PasskeyRequestData.Credential credential;

    public PasskeyResult(final RESULT result) {
        this.result = result;
    }
    public PasskeyResult(final RESULT result,
                         final PasskeyRequestData.Credential credential) {
        this.result = result;
        this.credential = credential;
    }

    public boolean hasResult(final PasskeyResult.RESULT result) {
        return this.result == result;
    }

    public PasskeyRequestData.Credential getCredential() {
        return credential;
    }

    @Override
    public String toString() {
        return "PasskeyResult{" +
                "result=" + result +
                ", credential=" + credential +
                '}';
    }

    public enum RESULT {
        CONTINUE,
        CANCEL,
        NOT_ALLOWED,
        ERROR;
        public static RESULT[] allValues() {
            return new RESULT[]{CONTINUE, CANCEL, NOT_ALLOWED, ERROR};
        }
    }
}
