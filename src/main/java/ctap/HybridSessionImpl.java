/*
 * Answers CTAP requests from a hybrid tunnel by running them on the local transport and passing
 * the outcome to a response handler. process sends makeCredential for a make-credential request
 * and getAssertion for any other request. It turns transport exceptions into error bytes and
 * treats an empty response as not supported. getCableInfo runs getInfo on the same transport and
 * encodes it as the post-handshake message. The callback and transport are fixed at construction
 * and shared by every request.
 */
package ctap;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.HybridGetInfoResponse;
import com.garletra.fido2.param.authenticator.Request;

import app.fido.auth.BaseAuthenticator;
import app.util.ByteUtils;
import app.util.FidoLogger;

/**
 * CTAP over a hybrid session: requests go to the local transport, whose authenticator was chosen
 * by initRequestHybrid; its screen steps reach the callback attached as the transport's view.
 */
public class HybridSessionImpl implements CtapClient {
    private static final String TAG = "HybridSession";

    public final HybridCallback callback;
    public final AbstractLocalTransport transport;

    public HybridSessionImpl(HybridCallback callback, AbstractLocalTransport transport) {
        this.callback = callback;
        this.transport = transport;
    }

    @Override
    public void process(Request request, BaseAuthenticator authenticator, CtapResponseHandler handler) {
        // 0x01 makeCredential, 0x02 getAssertion
        byte command = request instanceof AuthenticatorMakeCredentialRequest ? Command.COMMAND_MAKE_CREDENTIAL : Command.COMMAND_GET_ASSERTION;
        byte[] response;
        try {
            // The handler is called exactly once per process call, before it returns, with one of
            // three outcomes: an error byte, not supported, or the response bytes.
            response = transport.exec(command, request);
        } catch (AkException e) {
            FidoLogger.error(TAG, "process AkException code=" + e.getCode());
            // The code is narrowed to a byte, so only its low 8 bits reach the handler: 0x31 stays
            // 0x31, and 0x131 also arrives as 0x31.
            handler.onAuthError((byte) e.getCode());
            return;
        } catch (Exception e) {
            FidoLogger.errorWithCause(TAG, "process Exception", e);
            handler.onAuthError((byte) 0x7F);
            return;
        }
        if (ByteUtils.isEmpty(response)) {
            handler.onNotSupport();
            return;
        }
        handler.onCtapSend(response);
    }

    @Override
    public byte[] getCableInfo() {
        HybridGetInfoResponse response = new HybridGetInfoResponse();
        try {
            // 0x04: getInfo of the authenticator initRequestHybrid chose; its error code alone
            // goes out when there is none.
            try {
                response.getInfoBytes = transport.exec(Command.COMMAND_GET_INFO, null);
            } catch (AkException e) {
                FidoLogger.error(TAG, "getCableInfo AkException code=" + e.getCode());
                response.getInfoBytes = new byte[]{(byte) e.getCode()};
            }
            return response.encode();
        } catch (Exception e) {
            FidoLogger.errorWithCause(TAG, "getCableInfo Exception", e);
            // A null return means no post-handshake message could be built, for example when
            // encode throws.
            return null;
        }
    }

    @Override
    public boolean matchStrategy(Request request, BaseAuthenticator authenticator) {
        // Only the authenticator decides, and the request is not inspected; a null authenticator
        // never matches.
        return authenticator != null && authenticator.isMatcherSupported();
    }
}
