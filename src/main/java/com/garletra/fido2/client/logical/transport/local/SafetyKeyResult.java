/*
 * Outcome of a safety-key prompt, holding one RESULT constant; it is not Parcelable.
 */
package com.garletra.fido2.client.logical.transport.local;

public class SafetyKeyResult {
    public final RESULT result;

    public SafetyKeyResult(final SafetyKeyResult.RESULT result) {
        this.result = result;
    }

    /**
     * Identity comparison, exact for enum constants; it is false when result is null and the
     * argument is not.
     */
    public boolean hasResult(final SafetyKeyResult.RESULT result) {
        return this.result == result;
    }

    @Override
    public String toString() {
        return "SafetyKeyResult{" +
                "result=" + result +
                '}';
    }

    public enum RESULT {
        CONTINUE,
        CANCEL,
        ERROR;
        public static RESULT[] allValues() {
            return new RESULT[]{CONTINUE, CANCEL, ERROR};
        }
    }
}
