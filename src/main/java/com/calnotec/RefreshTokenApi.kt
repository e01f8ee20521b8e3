/*
 * requestRefresh runs synchronously on the caller's thread. It builds the call from the auth
 * result's host and tokens, waits for the reply and reports through callback once per run. The
 * report carries either an error code and message, or SUCCESS with the same auth object updated in
 * place. The auth result is saved locally only on success.
 */
package com.calnotec

import android.content.Context
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.apis.beans.RefreshTokenRequest
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcEnvUtil
import app.util.FidoLogger
import com.platform.usercenter.common.util.AcRequestHelper
import w7.AcSdkHelper

/**
 * The account SDK's token refresh: posts the kept refresh token to the account server (the tree's
 * TokenRefreshApi, host from the auth result) and keeps the new tokens as "AuthLocal".
 */
class RefreshTokenApi {

    companion object {
        var freqController: AuthResultCache? = null
    }

    fun requestRefresh(
        context: Context, auth: AuthResponse, appId: String, appKey: String, traceId: String,
        callback: AcCallback<AcApiResponse<AuthResponse>>
    ) {
        val network = AcIdNetworkManager.getInstance(context)
        val call = network.getRetrofitApi(auth.host, TokenRefreshApi::class.java).refreshToken(
            AcSdkHelper.getSdkVersionName(), AcEnvUtil.getPackageName(context),
            AcEnvUtil.getAppVersionName(context), appKey, RefreshTokenRequest(auth.refreshToken, auth.accessToken)
        )
        val ret = network.retrofitCallSync(call, null)
        val body = ret.data
        val tokens = body?.data?.v3TokenResp
        // Four things count as failure: the call itself failed, the body is missing, the body
        // reports failure, or it carries no v3 token data.
        if (!ret.isSuccess || body == null || !body.isSuccess || tokens == null) {
            FidoLogger.error("AcRefreshTokenApi", "refresh failed: ${ret.code} ${body?.code} ${body?.message}, traceId: $traceId")
            // When the call itself failed, its own code is passed on. Otherwise the body's code is
            // mapped; for example, 3002 becomes NET_AUTH_EXPIRED, and a missing body yields
            // REMOTE_DATA_NULL's code.
            val code = if (ret.isSuccess) ResultCodeMapper.mapCode(body?.code ?: ResponseEnum.REMOTE_DATA_NULL.code) else ret.code
            callback.call(AcApiResponse(code, body?.message ?: ret.msg))
            return
        }
        // The caller's auth object is changed in place, so the caller's reference already holds
        // the new tokens when the callback runs.
        auth.accessToken = tokens.accessToken
        auth.refreshToken = tokens.refreshToken
        auth.idToken = tokens.idToken
        AcRequestHelper.saveLocalData(context, "AuthLocal", appId, auth)
        callback.call(AcApiResponse(ResponseEnum.SUCCESS.code, data = auth))
    }
}
