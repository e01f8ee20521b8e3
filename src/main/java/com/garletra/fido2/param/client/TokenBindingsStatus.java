/*
 * The two token binding statuses; name() and valueOf() use these lowercase spellings.
 */
package com.garletra.fido2.param.client;

public enum TokenBindingsStatus {
    present,
    supported,
}
