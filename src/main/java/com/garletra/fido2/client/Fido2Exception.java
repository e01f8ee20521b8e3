/*
 * Checked exception that pairs a ClientStatus with an optional message; Fido2ApiClient passes it
 * to makeErrorResponse to build error responses.
 */
package com.garletra.fido2.client;

import com.garletra.fido2.param.client.ClientStatus;

public class Fido2Exception extends Exception {

    private final ClientStatus status;

    public Fido2Exception(ClientStatus clientStatus) {
        this.status = clientStatus;
    }

    public Fido2Exception(ClientStatus clientStatus, String message) {
        super(message);
        this.status = clientStatus;
    }

    public ClientStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "Fido2Exception{" +
                "status=" + status.name() +
                " msg=" + getMessage() +
                '}';
    }
}
