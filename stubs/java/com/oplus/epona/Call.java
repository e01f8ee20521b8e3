// Stand-in for Epona's call object (com.oplus.epona.Call); see Epona.
package com.oplus.epona;

public class Call {
    private final Request request;

    Call(Request request) {
        this.request = request;
    }

    /** No provider is registered for any component here, so the response is never successful. */
    public Response execute() {
        return new Response(false, null);
    }
}
