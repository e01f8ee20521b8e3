/*
 * Plain holder for client data: type, challenge, origin and token binding.
 */
package com.garletra.fido2.param.client;

public class CollectedClientData {
    public String type;

    public String challenge;

    public String origin;
    
    public TokenBinding tokenBinding;
}
