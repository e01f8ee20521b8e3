/*
 * Reads an offline auth result stored under "AuthLocal" for an app id and wraps it as an API
 * response.
 */
package com.calnotec

import android.content.Context
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import app.util.FidoLogger
import com.platform.usercenter.common.util.AcRequestHelper

class LocalAuthApi {

    companion object {
        var cache: AuthResultCache? = null
    }

    /**
     * 获取离线的授权结果
     */
    fun getLocalAuthResponse(
        context: Context, appId: String,
    ): AcApiResponse<AuthResponse> {
        val response = AcRequestHelper.getLocalData(
            context, "AuthLocal",
            appId, AuthResponse::class.java
        )
        FidoLogger.info("AcAuthApi", "getLocalAuthResponse cache is null ? ${response == null}")
        // A stored AuthResponse becomes a SUCCESS response carrying it; if none is stored, the
        // result is ERROR_NOT_AUTH with that enum's message.
        return response?.let {
            AcApiResponse(ResponseEnum.SUCCESS.b(), data = it)
        } ?: run {
            ResponseEnum.ERROR_NOT_AUTH.let {
                AcApiResponse(it.b(), it.c())
            }
        }
    }
}
