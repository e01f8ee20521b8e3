/*
 * Runs when the content provider is created. It sets up the account SDK helper, registers a
 * receiver for logout broadcasts and installs trace storage, all before the parent provider's own
 * setup runs.
 */
package com.platform.usercenter.account.ams.provider;

import android.content.Context;
import android.content.IntentFilter;

import com.calnotec.ChainContextListener;
import com.heytap.usercenter.accountsdk.utils.UCAccountSDKInitProvider;
import com.platform.usercenter.account.ams.trace.AcChainManager;
import com.platform.usercenter.common.constants.AcConstants;
import app.util.FidoLogger;

import m7.LogoutReceiver;

import w7.AcSdkHelper;

public class AcAccountBaseSdkInitProvider extends UCAccountSDKInitProvider {
    @Override
    public boolean onCreate() {
        FidoLogger.info("AcAccountBaseSdkInitProvider", "onCreate");
        AcSdkHelper.init(getContext());

        Context context = getContext();
        IntentFilter logoutIntentFilter = new IntentFilter();
        // Both logout action strings go into one filter, so the single receiver handles either
        // form.
        logoutIntentFilter.addAction(AcConstants.getProviderUsercenterAccountLogoutXor8());
        logoutIntentFilter.addAction(AcConstants.ACTION_USERCENTER_ACCOUNT_LOGOUT);
        LogoutReceiver receiver = new LogoutReceiver();
        FidoLogger.info("AcAccountBaseSdkInitProvider", "registerLogoutReceiver, SDK = TIRAMISU");
        // The receiver is exported so broadcasts from other apps can arrive, but it only gets
        // broadcasts from senders that hold the named permission. The flag constant needs API 33,
        // which matches the log above.
        context.registerReceiver(receiver, logoutIntentFilter, "com.usercenter.permission.COMPONENT_SAFE", null, Context.RECEIVER_EXPORTED);
        AcChainManager.INSTANCE.setTraceStorage(new ChainContextListener(getContext()));
        // super.onCreate runs last, so its result is returned only after the helper, the receiver
        // and the trace storage are in place.
        return super.onCreate();
    }
}
