/*
 * Handles an auth response: it remaps the code through ResultCodeMapper, logs it, and adds it to
 * the trace chain. It then checks and saves the token data, runs side effects for some codes,
 * caches the response under "<appId>_auth_api" and passes it to the callback lambda. If the data
 * cannot be parsed, call re-enters itself with a PARSE_ID_ERROR response and returns, so only the
 * nested call reaches the cache and callback.
 */
package com.calnotec

import android.content.Context
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.account.ams.trace.AcChainManager
import com.platform.usercenter.account.ams.trace.TraceHelper
import com.platform.usercenter.common.util.AcEnvUtil
import app.util.FidoLogger
import com.platform.usercenter.common.util.AcRequestHelper
import com.google.gson.Gson

/**
 * 授权回调
 */
class AuthCallback(
    private val traceId: String,
    private val context: Context,
    private val appId: String,
    private val scene: String,
    private val resultCache: AuthResultCache,
    private val callback: (AcApiResponse<AuthResponse>) -> Unit
) : AcCallback<AcApiResponse<AuthResponse>> {
    override fun call(response: AcApiResponse<AuthResponse>) {
        var newResponse = response
        val parseTime = System.currentTimeMillis()
        val netCode = response.code
        val localCode = ResultCodeMapper.mapCode(netCode)
        var codeNew = newResponse.code
        // A new response is built only when mapping changes the code; msg and data are carried
        // over unchanged.
        newResponse =
            if (localCode != codeNew) AcApiResponse(localCode, response.msg, response.data)
            else newResponse
        // From here codeNew holds the mapped code that the when below switches on.
        codeNew = newResponse.code

        FidoLogger.info(
            "AcAuthApi", "auth finish. response: " + newResponse.code
                    + ", data is null? " + (newResponse.data == null) + "，traceId: " + traceId
        )
        FidoLogger.debug(
            "AcAuthApi",
            "auth finish, response " + Gson().toJson(newResponse)
        )

        AcChainManager.addToChain(
            traceId, context,
            TraceHelper.buildErrorInfo(
                appId, scene, newResponse.code,
                newResponse.msg
            ), parseTime,
            System.currentTimeMillis(), "AcAuthApi_response", null, null,
            TraceHelper.buildAuthResponseMap(newResponse.data).toString()
        )
        newResponse.data?.let { data ->
            val resultIsOK = AcRequestHelper.isTokenParsable(data)
            if (!resultIsOK) {
                FidoLogger.error("AcAuthApi", "it parse error!")
                ResponseEnum.PARSE_ID_ERROR.let {
                    // The nested call runs the whole method with the error code, including caching
                    // and the callback; this call then returns, so the callback fires once, with
                    // the error.
                    call(AcApiResponse(it.b(), it.c()))
                }
                return
            }
            // Only data that passed the check is saved for this appId.
            AcRequestHelper.parseAndSaveId(context, data, appId)
        }
        when (codeNew) {
            ResponseEnum.REMOTE_SERVICE_DEAD.b() -> {
                val now = System.currentTimeMillis()
                // The trace gets an empty message when msg is null.
                TraceHelper.uploadBinderDepthTrace(
                    appId, scene,
                    AcEnvUtil.getPackageName(context),
                    AcEnvUtil.getAppVersionName(context),
                    now, codeNew, newResponse.msg ?: "", traceId
                )
            }
            ResponseEnum.NET_AUTH_EXPIRED.b() -> {
                // Clears the same "AuthLocal" store for this appId that
                // LocalAuthApi.getLocalAuthResponse reads.
                AcRequestHelper.clearLocalData(
                    context, "AuthLocal",
                    appId
                )
            }
        }

        // The cache is written before the callback runs, so the callback already sees the cached
        // entry.
        resultCache.put("${appId}_auth_api", newResponse)
        callback(newResponse)
    }
}
