/*
 * Stores the Fido2Client set by the screen and returns it as a Fido2ApiClient. The transport view
 * models reach the client only through getClient.
 */
package app.passkey.viewmodel;

import app.fido2.Fido2Client;
import app.util.FidoLogger;

import com.garletra.fido2.client.Fido2ApiClient;

public class BaseViewModel extends ThreadSafeViewModel {
    public Fido2Client client;

    public void setClient(Fido2Client client) {
        this.client = client;
    }

    public Fido2ApiClient getClient() {
        // A null client fails this test and is logged, then returned as null. Any other value that
        // is not a Fido2ApiClient is logged, then makes the cast throw ClassCastException.
        if (!(client instanceof Fido2ApiClient)) {
            FidoLogger.error("BaseFragmentViewModel", "mClient is not a instance of Fido2ApiClient: " + client);
        }

        return (Fido2ApiClient) client;
    }
}
