// Stand-in for the UAF client SDK's authenticator API (com.garletra.android.framework.api): the state keys the UAF screens read and set.
package com.garletra.android.framework.api;

public abstract class AuthenticatorApi {

    public enum StateEnum {
        Enabled, Setup
    }
}
