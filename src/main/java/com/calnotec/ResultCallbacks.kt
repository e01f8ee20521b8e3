package com.calnotec

import android.content.Context
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.AuthResponse
import app.util.FidoLogger

/**
 * The account SDK's result callbacks: each maps the reply's code to the SDK's codes (as AuthCallback
 * does), puts the result into its frequency controller under the key the request was checked with,
 * then hands it on.
 */
class RefreshResultCallback(
    private val traceId: String,
    private val context: Context,
    private val appId: String,
    private val controller: AuthResultCache,
    private val callback: (AcApiResponse<AuthResponse>) -> Unit
) : AcCallback<AcApiResponse<AuthResponse>> {
    override fun call(response: AcApiResponse<AuthResponse>) {
        val mapped = response.mapCode()
        FidoLogger.info("AcRefreshTokenApi", "refresh finish, code: ${mapped.code}, traceId: $traceId")
        controller.put(appId + "_refresh_token_api", mapped)
        callback(mapped)
    }
}

class ProfileResultCallback(
    private val traceId: String,
    private val controller: AuthResultCache,
    private val appId: String,
    private val callback: (AcApiResponse<AcAccountInfo>) -> Unit
) : AcCallback<AcApiResponse<AcAccountInfo>> {
    override fun call(response: AcApiResponse<AcAccountInfo>) {
        val mapped = response.mapCode()
        FidoLogger.info("AcGetProfileApi", "profile finish, code: ${mapped.code}, traceId: $traceId")
        controller.put(appId + "_get_profile_api", mapped)
        callback(mapped)
    }
}

private fun <T> AcApiResponse<T>.mapCode(): AcApiResponse<T> {
    val local = ResultCodeMapper.mapCode(code)
    return if (local != code) AcApiResponse(local, msg, data) else this
}

/** The old account's token refresh runs on its own; its result is only logged. */
class OldTokenRefreshCallback : AcCallback<AcApiResponse<AcAccountToken?>> {
    override fun call(response: AcApiResponse<AcAccountToken?>) {
        FidoLogger.info("AcInnerAccountClient", "old token refresh finish, code: ${response.code}")
    }
}
