package ctap;

import com.garletra.fido2.param.authenticator.Request;

import app.fido.auth.BaseAuthenticator;

/**
 * Runs the CTAP requests that reach this device over a hybrid tunnel on a local authenticator.
 */
public interface CtapClient {

    /** Receives the outcome of one request. */
    interface CtapResponseHandler {
        /** data: the status byte followed by the CBOR response. */
        void onCtapSend(byte[] data);

        void onAuthError(byte error);

        void onNotSupport();
    }

    void process(Request request, BaseAuthenticator authenticator, CtapResponseHandler handler);

    /** The post-handshake message: this device's getInfo, CBOR map {1: status + getInfo}. */
    byte[] getCableInfo();

    boolean matchStrategy(Request request, BaseAuthenticator authenticator);
}
