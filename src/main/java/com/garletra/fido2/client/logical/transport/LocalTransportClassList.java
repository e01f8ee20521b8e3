/*
 * Holds the fido2localclass array of class names parsed from JSON; @Expose keeps the field under
 * Gson's exposure filter.
 */
package com.garletra.fido2.client.logical.transport;

import com.google.gson.annotations.Expose;

public class LocalTransportClassList {
    @Expose
    public String[] fido2localclass;

    public String[] getFido2localclass() {
        return fido2localclass;
    }

    public void setFido2localclass(String[] localclass) {
        this.fido2localclass = localclass;
    }
}
