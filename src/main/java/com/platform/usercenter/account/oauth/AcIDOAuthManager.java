/*
 * Handles ID-platform OAuth by choosing a protocol agent from the version that the provider
 * package advertises in its metadata, then passing the request to that agent. Each auth call opens
 * a trace chain with an enter record. When no agent fits, it writes an exit record with a
 * version-not-supported response, finishes the chain and answers the callback itself.
 */
package com.platform.usercenter.account.oauth;

import android.content.Context;
import android.os.BaseBundle;

import androidx.annotation.Keep;

import com.calnotec.AcIdNetworkManager;
import com.calnotec.BinderProvider;
import com.calnotec.OAuthAgentV1;
import com.platform.usercenter.account.ams.apis.AcCallback;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;
import com.platform.usercenter.account.ams.ipc.ResponseEnum;
import com.platform.usercenter.account.ams.trace.AcChainManager;
import com.platform.usercenter.account.ams.trace.TraceHelper;
import com.platform.usercenter.account.oauth.beans.AcOAuthRequest;
import com.platform.usercenter.account.oauth.beans.AcOAuthResult;
import app.util.FidoLogger;

import q7.AbstractOAuthManager;

import r7.OAuthAgent;

import w7.AcSdkHelper;

@Keep
public final class AcIDOAuthManager extends AbstractOAuthManager {
    private static final String TAG = "AcOAuthManager";

    private static final String META_VERSION = "oauth_version";

    private static final String VERSION = "1.0.0";

    /**
     * Shared by all instances. It is set only when the advertised version matches and stays null
     * otherwise.
     */
    private static volatile OAuthAgent sAgent;

    /**
     * Returns null without caching when metadata is missing or the version differs, so a later
     * call checks again. Once the agent is set, it is returned without reading metadata again.
     */
    private OAuthAgent getOAuthAgent(Context context) {
        synchronized (this) {
            if (sAgent == null) {
                String providerPkg = BinderProvider.getProviderPackage(context);

                BaseBundle metaData = AcSdkHelper.getMetaData(context, providerPkg);
                if (metaData == null) {
                    FidoLogger.error(TAG, "getOAuthAgent metadata is null!");
                    return null;
                }
                String version = metaData.getString(META_VERSION);
                // Only an exact match with VERSION creates OAuthAgentV1. For example, 1.0.1 or a
                // missing key leaves sAgent null.
                if (VERSION.equals(version)) {// 1.0.0
                    sAgent = new OAuthAgentV1();
                    FidoLogger.info(TAG, "init agent 100");
                }
            }
            return sAgent;
        }
    }

    @Override
    public void auth(Context context, AcOAuthRequest request,
                     AcCallback<AcApiResponse<AcOAuthResult>> callback) {
        // One trace id links this call's enter and exit records and is also passed to the agent.
        String traceId = TraceHelper.getUuid2();
        long enterTime = System.currentTimeMillis();
        // Agent lookup and tracing use the application context, but the agent still gets the
        // caller's own context.
        Context appContext = context.getApplicationContext();
        OAuthAgent agent = getOAuthAgent(appContext);
        if (agent == null) {
            // The enter record is written in both branches before any result, so every chain
            // begins with a start entry.
            traceEnter(appContext, traceId, enterTime, request);
            FidoLogger.error(TAG, "version not support!");
            AcApiResponse<AcOAuthResult> response = new AcApiResponse<>(ResponseEnum.OAUTH_VERSION_NOT_SUPPORT.getCode(),
                    ResponseEnum.OAUTH_VERSION_NOT_SUPPORT.getMsg(), null);
            traceExit(appContext, traceId, enterTime, request, response);
            // In this branch the callback runs right away on the calling thread.
            callback.call(response);
        } else {
            traceEnter(appContext, traceId, enterTime, request);
            agent.request(traceId, context, request, callback);
        }
    }

    public int getVersionCode() {
        return 10102;
    }

    @Override
    public String getVersionName() {
        return "1.1.2";
    }

    public void traceEnter(Context context, String traceId, long enterTime, AcOAuthRequest request) {

        // Creates or reuses the chain keyed by traceId and tags it with the request's app id.
        AcChainManager.getOrCreateChain(traceId, request.getAppId(), "0");

        AcChainManager.addToChain(traceId, context, TraceHelper.buildEnvInfo(context), enterTime,
                System.currentTimeMillis(), "AcOAuthManager_auth",
                "start", request.toString(), null, null);

    }

    public void traceExit(Context context, String traceId, long enterTime, AcOAuthRequest request,
                          AcApiResponse<AcOAuthResult> response) {

        // The end record holds a response summary built from the request's app id and key, plus
        // the response's success flag.
        AcChainManager.addToChain(traceId, context, TraceHelper.buildResponseInfo(context, request.getAppId(), request.getAppKey(), response),
                enterTime, System.currentTimeMillis(),
                "AcOAuthManager_auth_response", "end", null, null, response.isSuccess());

        // Closes the chain and passes whether the response failed as the final flag.
        AcChainManager.finishChain(context, AcIdNetworkManager.getInstance(context), traceId, !response.isSuccess());

    }
}
