// Stand-in for the UAF client SDK's GetState request (com.garletra.android.framework.api).
package com.garletra.android.framework.api;

public class GetStateIn {
    public AuthenticatorApi.StateEnum Key;
}
