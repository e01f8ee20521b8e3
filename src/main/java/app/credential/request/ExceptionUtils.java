/*
 * Translates failures raised by the FIDO2 client into Credential Manager exceptions and puts each
 * one in a fresh result Intent through PendingIntentHandler. There are two translators, one for
 * credential creation and one for retrieval. A Fido2Exception is mapped by its status, mostly to
 * WebAuthn DOM error types wrapped in the public-key DOM exception classes. An AkException is
 * mapped by comparing its error code with values built by errorCodeOf. Anything that matches no
 * rule, whether an unlisted status, an unlisted code or another exception type, falls back to the
 * unknown-error exception built from the exception's toString. The methods keep no state and may
 * be called in any order.
 */
package app.credential.request;

import android.content.Intent;

import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.domerrors.AbortError;
import androidx.credentials.exceptions.domerrors.ConstraintError;
import androidx.credentials.exceptions.domerrors.DataError;
import androidx.credentials.exceptions.domerrors.EncodingError;
import androidx.credentials.exceptions.domerrors.InvalidStateError;
import androidx.credentials.exceptions.domerrors.NetworkError;
import androidx.credentials.exceptions.domerrors.NotAllowedError;
import androidx.credentials.exceptions.domerrors.SecurityError;
import androidx.credentials.exceptions.domerrors.TimeoutError;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;
import androidx.credentials.provider.PendingIntentHandler;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.logical.AkException;

import app.util.FidoLogger;

/**
 * Declared abstract and given only static members, so it cannot be instantiated directly and
 * serves as a holder of static helpers.
 */
public abstract class ExceptionUtils {

    // Combines both nibbles of the raw byte into a code, shifted by 256 when the flag is set.
    public static int errorCodeOf(
            byte    rawCode,
            boolean apdu)
    {
        // Java sign-extends a byte when shifting it, so the high nibble is masked with 0x0F. The
        // result is the byte read as unsigned, 0 to 255, plus 256 when apdu is true. For example,
        // (byte) 0x30 with apdu true gives 256 + 3 * 16 + 0 = 304, and (byte) 0x9F with apdu false
        // gives 9 * 16 + 15 = 159 rather than a negative number.
        return (apdu ? 0x100 : 0) + ((((rawCode >> 4) & 0x0F) * 16) + (rawCode & 0xF));
    }

    public static Intent createCredentialErrorIntent(Exception err)
    {
        // Stays null until a rule matches, and the null check after the branches supplies the
        // unknown fallback, which is why the switch needs no default case.
        CreateCredentialException exception = null;

        if (err instanceof Fido2Exception) {
            FidoLogger.error("ExceptionUtils", "generateCreateCredentialException is Fido2Exception: " + err);
            // Statuses not listed leave exception null. NOT_SUPPORTED_ERR and CANCEL map to
            // dedicated Credential Manager types, and every other listed status becomes the
            // matching DOM error, carrying the original message.
            switch (((Fido2Exception) err).getStatus()) {
                case NOT_SUPPORTED_ERR:
                    exception = new CreateCredentialUnsupportedException(err.getMessage());
                    break;
                case INVALID_STATE_ERR:
                    exception = new CreatePublicKeyCredentialDomException(
                            new InvalidStateError(), err.getMessage());
                    break;
                case ABORT_ERR:
                    exception = new CreatePublicKeyCredentialDomException(
                            new AbortError(), err.getMessage());
                    break;
                case SECURITY_ERR:
                    exception = new CreatePublicKeyCredentialDomException(
                            new SecurityError(), err.getMessage());
                    break;
                case DATA_ERR:
                    exception = new CreatePublicKeyCredentialDomException(
                            new DataError(), err.getMessage());
                    break;
                case NETWORK_ERR:
                    exception = new CreatePublicKeyCredentialDomException(
                            new NetworkError(), err.getMessage());
                    break;
                case TIMEOUT:
                    exception = new CreatePublicKeyCredentialDomException(
                            new TimeoutError(), err.getMessage());
                    break;
                case CONSTRAINT_ERR:
                    exception = new CreatePublicKeyCredentialDomException(
                            new ConstraintError(), err.getMessage());
                    break;
                case NOT_ALLOWED_ERR:
                    exception = new CreatePublicKeyCredentialDomException(
                            new NotAllowedError(), err.getMessage());
                    break;
                case CANCEL:
                    exception = new CreateCredentialCancellationException(err.getMessage());
                    break;
                case ENCODING_ERR:
                    exception = new CreatePublicKeyCredentialDomException(
                            new EncodingError(), err.getMessage());
                    break;
            }
        } else if (err instanceof AkException) {
            FidoLogger.error("ExceptionUtils", "generateCreateCredentialException is AkException: " + err);
            // The code is compared with errorCodeOf results. The raw bytes 0x2B, 0x2F and 0x27 are
            // used without the APDU flag, so they match their unsigned values. 0x30 is used with
            // the flag, so the code must equal 304 to match.
            int code = ((AkException) err).getErrorCode();
            if (code == errorCodeOf((byte) 0x2B, false))
            {
                exception = new CreateCredentialNoCreateOptionException(err.getMessage());
            } else if (code == errorCodeOf((byte) 0x2F, false))
            {
                exception = new CreatePublicKeyCredentialDomException(
                        new TimeoutError(), err.getMessage());
            } else if (code == errorCodeOf((byte) 0x30, true))
            {
                // Unlike the other cases, this one drops the exception's message and uses a fixed
                // text about an excluded credential existing on the device.
                exception = new CreatePublicKeyCredentialDomException(
                        new InvalidStateError(), "One of the excluded credentials exists on the local device");
            } else if (code == errorCodeOf((byte) 0x27, false))
            {
                exception = new CreateCredentialCancellationException(err.getMessage());
            }
        }

        // Reached for exception types other than the two handled ones, and for listed types whose
        // status or code has no rule. The toString text usually includes the exception class name
        // as well as its message.
        if (exception == null) {
            FidoLogger.error("ExceptionUtils", "generateCreateCredentialException is unknown: " + err);
            exception = new CreateCredentialUnknownException(err.toString());
        }

        Intent intent = new Intent();
        // The exception is stored on a new, otherwise empty Intent in the form
        // PendingIntentHandler defines for create-credential results.
        PendingIntentHandler.setCreateCredentialException(intent, exception);
        return intent;
    }

    /**
     * Mirrors the create mapping with the Get exception types, but without logging. Only the
     * timeout and cancel codes are recognised for AkException, so the no-create-option and
     * excluded-credential codes fall through to the unknown exception here.
     */
    public static Intent getCredentialErrorIntent(Exception err)
    {
        GetCredentialException exception = null;
        if (err instanceof Fido2Exception) {
            switch (((Fido2Exception) err).getStatus()) {
                case NOT_SUPPORTED_ERR:
                    exception = new GetCredentialUnsupportedException(err.getMessage());
                    break;
                case INVALID_STATE_ERR:
                    exception = new GetPublicKeyCredentialDomException(
                            new InvalidStateError(), err.getMessage());
                    break;
                case TIMEOUT:
                    exception = new GetPublicKeyCredentialDomException(
                            new TimeoutError(), err.getMessage());
                    break;
                case CANCEL:
                    exception = new GetCredentialCancellationException(err.getMessage());
                    break;
                case ABORT_ERR:
                    exception = new GetPublicKeyCredentialDomException(
                            new AbortError(), err.getMessage());
                    break;
                case SECURITY_ERR:
                    exception = new GetPublicKeyCredentialDomException(
                            new SecurityError(), err.getMessage());
                    break;
                case DATA_ERR:
                    exception = new GetPublicKeyCredentialDomException(
                            new DataError(), err.getMessage());
                    break;
                case NETWORK_ERR:
                    exception = new GetPublicKeyCredentialDomException(
                            new NetworkError(), err.getMessage());
                    break;
                case CONSTRAINT_ERR:
                    exception = new GetPublicKeyCredentialDomException(
                            new ConstraintError(), err.getMessage());
                    break;
                case NOT_ALLOWED_ERR: {
                    exception = new GetPublicKeyCredentialDomException(
                            new NotAllowedError(), err.getMessage());
                    break;
                }
                case ENCODING_ERR:
                    exception = new GetPublicKeyCredentialDomException(
                            new EncodingError(), err.getMessage());
                    break;
            }
        } else if( err instanceof AkException )
        {
            // Both codes are compared without the APDU flag, so they match only the plain unsigned
            // values 0x2F and 0x27.
            int code = ((AkException)err).getErrorCode();
            if( code == errorCodeOf( (byte)0x2F, false ) )
            {
                exception = new GetPublicKeyCredentialDomException(
                        new TimeoutError(), err.getMessage());
            } else if (code == errorCodeOf((byte) 0x27, false))
            {
                exception = new GetCredentialCancellationException(err.getMessage());
            }
        }

        // Same fallback as for creation: any unmatched input becomes an unknown exception holding
        // the toString text.
        if (exception == null)
            exception = new GetCredentialUnknownException(err.toString());
        Intent intent = new Intent();
        PendingIntentHandler.setGetCredentialException(intent,exception);

        return intent;
    }
}
