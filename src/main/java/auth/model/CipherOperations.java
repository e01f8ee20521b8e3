/*
 * Contract for encrypting and decrypting byte arrays under a caller-supplied key, failing with
 * AuthenticatorException.
 */
package auth.model;

import com.garletra.fido2.ak.sdk.exception.AuthenticatorException;

public interface CipherOperations {
    byte[] encrypt(byte[] key, byte[] data) throws AuthenticatorException;

    byte[] decrypt(byte[] key, byte[] data) throws AuthenticatorException;
}
