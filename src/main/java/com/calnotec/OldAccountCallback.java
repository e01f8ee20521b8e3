/*
 * Turns the result of an account-name request into an AcApiResponse for the caller's AcCallback.
 * The loading and start events only log the request name and trace id. On finish it first
 * re-initialises the AccountAgentClient singleton when the client has a config. It then reports
 * one of three outcomes: a REMOTE_DATA_NULL response when nothing came back, a success carrying an
 * AcAccountToken when a token is present, or a failure with the mapped result code and message.
 */
package com.calnotec;

import com.heytap.usercenter.accountsdk.AccountAgentClient;
import com.heytap.usercenter.accountsdk.AccountSDKConfig;
import com.heytap.usercenter.accountsdk.http.AccountNameTask;
import com.heytap.usercenter.accountsdk.model.BasicUserInfo;
import com.heytap.usercenter.accountsdk.model.SignInAccount;
import com.platform.usercenter.account.ams.apis.AcCallback;
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;
import com.platform.usercenter.account.ams.ipc.ResponseEnum;
import app.util.FidoLogger;

/**
 * 老的环境登录的接口的回调
 */
public final class OldAccountCallback implements AccountNameTask.onReqAccountCallback {

    public final String requestName;
    public final String traceId;
    public final OldAccountClient client;
    public final AcCallback<Object> callback;

    public OldAccountCallback(String requestName, String traceId, OldAccountClient client, AcCallback<Object> callback) {
        this.requestName = requestName;
        this.traceId = traceId;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onReqLoading() {
        FidoLogger.info("AcOldAccountClient", "request " + requestName + " loading.." + "traceId: " + traceId);
    }

    @Override
    public void onReqStart() {
        FidoLogger.info("AcOldAccountClient", "request " + requestName + " start.." + "traceId: " + traceId);
    }

    @Override
    public void onReqFinish(Object data) {
        // The finish data is cast to SignInAccount, so data of any other type throws
        // ClassCastException here and the callback is never called.
        SignInAccount response = (SignInAccount) data;
        AccountSDKConfig config = client.getConfig();
        // This runs before the response is inspected, so the agent is re-initialised even when the
        // request failed or returned nothing.
        if (config != null) {
            AccountAgentClient.get().init(config);
        }
        FidoLogger.debug("AcOldAccountClient", "request " + requestName + " finish, data: " + response + "，traceId: " + traceId);
        FidoLogger.info("AcOldAccountClient", "request " + requestName + " finish, data is null? " + (response == null) + "，traceId: " + traceId);
        if (response == null) {
            int code = ResponseEnum.REMOTE_DATA_NULL.getCode();
            String msg = ResponseEnum.REMOTE_DATA_NULL.getMessage();
            callback.call(new AcApiResponse<Object>(code, msg, null));
            return;
        }
        String token = response.token;
        String deviceId = response.deviceId;
        BasicUserInfo userInfo = response.userInfo;
        // A missing userInfo leaves ssoid and country null. The next lines turn a null device id,
        // ssoid or country into an empty string, so the token is built with empty strings, not
        // nulls.
        String ssoid = userInfo == null ? null : userInfo.ssoid;
        String country = userInfo == null ? null : userInfo.country;
        deviceId = deviceId == null ? "" : deviceId;
        ssoid = ssoid == null ? "" : ssoid;
        country = country == null ? "" : country;
        // Success is decided by the token alone, and resultCode is read only when the token is
        // null. For example, a response with both a token and a failure code still counts as
        // success.
        if (token != null) {
            FidoLogger.info("AcOldAccountClient", "request " + requestName + " success，traceId: " + traceId);
            callback.call(new AcApiResponse<Object>(ResponseEnum.SUCCESS.getCode(), null, new AcAccountToken(token, deviceId, ssoid, null, country, null)));
        } else {
            // ResultCodeMapper converts the server's result code into the code the callback
            // receives, and a null message is sent as an empty string.
            int code = ResultCodeMapper.mapCode(response.resultCode);
            String msg = response.resultMsg;
            msg = msg == null ? "" :msg;
            FidoLogger.error("AcOldAccountClient", "request " + requestName + " fail, code: " + code + ", msg: " + msg + "，traceId: " + traceId);
            callback.call(new AcApiResponse<Object>(code, msg, null));
        }
    }
}
