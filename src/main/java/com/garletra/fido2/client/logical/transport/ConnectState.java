/*
 * Declares no constants, so ConnectState has no values.
 */
package com.garletra.fido2.client.logical.transport;

public enum ConnectState {
    ;
}
