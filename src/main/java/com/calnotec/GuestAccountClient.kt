/*
 * Stands in for an account client when no account may be used: every method either returns false
 * or reports ResponseEnum.ERROR_GUEST_MODE, copying its code and message into an AcApiResponse.
 * Nothing is stored and no Context is kept, so calls can come in any order and each answers the
 * same way. Callback methods invoke the callback before returning.
 */
package com.calnotec

import android.content.Context

import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import app.util.FidoLogger

class GuestAccountClient: IAcAccountClient {

    /**
     * Ignores both arguments and changes no environment.
     */
    override fun switchEnv(env: Int, isOverseaOp: Boolean?): Boolean {
        return false
    }

    /**
     * isShowPage is ignored, and the callback runs on the calling thread.
     */
    override fun login(context: Context, isShowPage: Boolean, callback: AcCallback<AcApiResponse<AcAccountToken?>>) {
        FidoLogger.info("AcGuestClient", "login")
        val response = ResponseEnum.ERROR_GUEST_MODE
        callback.call(AcApiResponse(response.code, response.message))
    }

    override fun refreshToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        FidoLogger.info("AcGuestClient", "refreshToken")
        val response = ResponseEnum.ERROR_GUEST_MODE
        callback.call(AcApiResponse(response.code, response.message))
    }

    /**
     * A guest client keeps no token, so this always answers false.
     */
    override fun isTokenExist(): Boolean {
        FidoLogger.info("AcGuestClient", "isTokenExist")
        return false
    }

    /**
     * Synchronous variant: the guest-mode error is returned directly rather than passed to a
     * callback.
     */
    override fun getId(): AcApiResponse<String> {
        FidoLogger.info("AcGuestClient", "getId")
        val response = ResponseEnum.ERROR_GUEST_MODE
        return AcApiResponse(response.code, response.message)
    }

    override fun getAccountToken(): AcApiResponse<AcAccountToken> {
        FidoLogger.info("AcGuestClient", "getAccountToken")
        val response = ResponseEnum.ERROR_GUEST_MODE
        return AcApiResponse(response.code, response.message)
    }

    /**
     * Same guest-mode error as getAccountToken, delivered through the callback on the calling
     * thread.
     */
    override fun getAccountTokenAsync(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        FidoLogger.info("AcGuestClient", "getAccountTokenAsync")
        val response = ResponseEnum.ERROR_GUEST_MODE
        callback.call(AcApiResponse(response.code, response.message))
    }

    override fun getH5Token(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        FidoLogger.info("AcGuestClient", "getH5Token")
        val response = ResponseEnum.ERROR_GUEST_MODE
        callback.call(AcApiResponse(response.code, response.message))
    }

    override fun getSdkToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        FidoLogger.info("AcGuestClient", "getSdkToken")
        val response = ResponseEnum.ERROR_GUEST_MODE
        callback.call(AcApiResponse(response.code, response.message))
    }

    /**
     * Account info follows the same rule as the token calls: the guest-mode code and message,
     * passed straight to the callback.
     */
    override fun getAccountInfo(callback: AcCallback<AcApiResponse<AcAccountInfo?>>) {
        FidoLogger.info("AcGuestClient", "getAccountInfo")
        val response = ResponseEnum.ERROR_GUEST_MODE
        callback.call(AcApiResponse(response.code, response.message))
    }

}
