package auth.model;

import com.garletra.fido2.param.model.Algorithm;

import model.AuthenticatorOptions;

/**
 * Declares getters only; nothing here lets a caller change the values.
 */
public interface AuthenticatorInfo2 {
    boolean isUserVerified();

    boolean isResidentKeySupported();

    Algorithm getAlgorithm();

    AuthenticatorOptions getOptions();

    byte[] getChallenge();

    boolean isEnabled();

    boolean isRequired();

    /**
     * Called once by the authenticator after it has read the values above.
     */
    void initialize();
}
