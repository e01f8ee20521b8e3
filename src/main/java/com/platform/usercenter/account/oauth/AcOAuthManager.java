/*
 * Static entry point for OAuth login. It sets up the SDK helper, picks one of two OAuth managers
 * by the isOpen flag, records that manager's version name and forwards the request to it. Managers
 * are created by class name through reflection on first use and kept in static fields, one for
 * each flag value.
 */
package com.platform.usercenter.account.oauth;

import android.content.Context;

import androidx.annotation.Keep;

import com.platform.usercenter.account.ams.apis.AcCallback;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;
import com.platform.usercenter.account.oauth.beans.AcOAuthRequest;
import com.platform.usercenter.account.oauth.beans.AcOAuthResult;
import app.util.FidoLogger;

import q7.AbstractOAuthManager;

import w7.AcSdkHelper;
import w7.ReflectionUtil;

@Keep
public final class AcOAuthManager {
    private static final String TAG = "AcOAuthManager";
    private static volatile AbstractOAuthManager sIDOAuthManager;
    private static volatile AbstractOAuthManager sOpenOAuthManager;
    /**
     * 登录接口
     *
     * @param context  上下文
     * @param request  AcOAuthRequest
     * @param callback 调用回调
     */
    public static void auth(Context context, AcOAuthRequest request,
                            AcCallback<AcApiResponse<AcOAuthResult>> callback) {
        // The three-argument form always uses the ID-platform manager, with isOpen set to false.
        auth(context, request, callback, false);
    }

    /**
     * 登录接口
     *
     * @param context  上下文
     * @param request  AcOAuthRequest
     * @param callback 调用回调
     * @param isOpen   是否以开放平台登录
     */
    public static void auth(Context context, AcOAuthRequest request,
                            AcCallback<AcApiResponse<AcOAuthResult>> callback, boolean isOpen) {
        // Setup comes before manager lookup and version recording, so the helper is ready before
        // the manager's auth runs.
        AcSdkHelper.init(context.getApplicationContext());
        AbstractOAuthManager oAuthManager = getOAuthManager(isOpen);
        // This is set on every call, so the helper holds the version of whichever manager served
        // the latest request.
        AcSdkHelper.setVersionName(oAuthManager.getVersionName());
        oAuthManager.auth(context, request, callback);
    }

    /**
     * Synchronized on the class, so concurrent first calls create each manager at most once. For
     * example, two threads passing isOpen true get the same instance.
     */
    private static synchronized AbstractOAuthManager getOAuthManager(boolean isOpen) {
        FidoLogger.error(TAG, "getOAuthAgent isOpen " + isOpen);
        if (isOpen) {
            if (sOpenOAuthManager == null) {
                sOpenOAuthManager = ReflectionUtil.newInstance("com.platform.usercenter.account.sdk.open.AcOpenOAuthManager",
                        AbstractOAuthManager.class);
            }
            return sOpenOAuthManager;
        } else {
            if (sIDOAuthManager == null) {
                sIDOAuthManager = ReflectionUtil.newInstance("com.platform.usercenter.account.oauth.AcIDOAuthManager",
                        AbstractOAuthManager.class);
            }
            return sIDOAuthManager;
        }
    }

}
