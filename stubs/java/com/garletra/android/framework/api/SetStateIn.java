// Stand-in for the UAF client SDK's SetState request (com.garletra.android.framework.api).
package com.garletra.android.framework.api;

public class SetStateIn {
    public final Entry State = new Entry();

    public static class Entry {
        public AuthenticatorApi.StateEnum Key;
        public String Value;
    }
}
