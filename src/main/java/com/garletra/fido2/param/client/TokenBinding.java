/*
 * Token binding state: a status and an identifier, both null until set.
 */
package com.garletra.fido2.param.client;

public class TokenBinding {
    public TokenBindingsStatus status;
    public String id;
}
