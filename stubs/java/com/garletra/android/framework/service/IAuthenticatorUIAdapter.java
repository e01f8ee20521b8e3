// Stand-in for the UAF client SDK's authenticator adapter (com.garletra.android.framework.service): what the UAF screens call on an authenticator.
package com.garletra.android.framework.service;

import android.content.ComponentName;
import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.garletra.android.framework.api.DeregisterIn;
import com.garletra.android.framework.api.GetStateIn;
import com.garletra.android.framework.api.GetStateOut;
import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.api.SetStateIn;
import com.garletra.android.framework.types.TmException;

public interface IAuthenticatorUIAdapter {

    GetUIOut getUI() throws TmException;

    GetStateOut GetState(GetStateIn in) throws TmException;

    void SetState(SetStateIn in) throws TmException;

    void Execute(String action) throws TmException;

    void deregister(DeregisterIn in) throws TmException;

    Drawable icon();

    /** The authenticator's service; its flattened name is the token id the screens pass around. */
    ComponentName serviceName();

    final class Adapters {
        private Adapters() {
        }

        /** The known authenticator whose token id is tokenId, or null. */
        public static IAuthenticatorUIAdapter getAuthenticator(String tokenId, Activity activity) {
            if (tokenId == null) {
                return null;
            }
            for (IAuthenticatorUIAdapter adapter : TokenManager.instance(activity).tokens("")) {
                if (tokenId.equals(adapter.serviceName().flattenToString())) {
                    return adapter;
                }
            }
            return null;
        }
    }
}
