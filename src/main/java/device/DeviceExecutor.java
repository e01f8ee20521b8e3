package device;

import com.garletra.fido2.client.executor.Fido2Executor;
import com.garletra.fido2.client.logical.transport.Transport;
import com.garletra.fido2.param.client.AuthenticatorResponse;

import app.fido2.Fido2Client;
import app.util.FidoLogger;
import fido.client.Fido2Processor;

/**
 * Base of the executors that run the request on an outside authenticator reached over a radio.
 * The callback is the user's side of the processor (PIN, retry, credential choice).
 */
public abstract class DeviceExecutor extends Fido2Executor {

    public DeviceExecutor(Fido2Client client) {
        super(client);
    }

    /**
     * Runs the processor over the transport and completes the client with the result or the
     * error. Nothing is reported once the request has ended elsewhere.
     */
    public final void process(Transport transport) {
        try {
            Fido2Processor processor = new Fido2Processor(client.getCallerPackageName(), client.getRequestSource(), transport, client.getSession());
            processor.setListener((Fido2Processor.UserInteraction) callback);
            AuthenticatorResponse response = processor.processRequest(client.getRequestOptions());
            if (isEnd()) {
                return;
            }
            release();
            client.notifyCompleted(client.getRequest().makeSuccessResponse(response));
        } catch (Exception e) {
            FidoLogger.error("DeviceExecutor", e.toString());
            if (isEnd()) {
                return;
            }
            release();
            client.notifyCompleted(client.getRequest().makeErrorResponse(e));
        }
    }

    public interface UserInteraction extends Fido2Processor.UserInteraction {
    }
}
