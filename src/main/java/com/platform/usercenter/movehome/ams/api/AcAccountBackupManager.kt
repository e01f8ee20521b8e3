/*
 * Exposes static entry points for account backup and restore: logging in by ticket, fetching an
 * encrypted guid, requesting a service ticket and saving a ticket. The login, guid and save calls
 * each send an IpcRequest with its own type code through AcRequestHelper, using the stored
 * mContext and its basic environment info. requestTicket instead checks its inputs on a pool
 * thread, looks up the package signature and app key, signs them and sends a Retrofit ticket
 * request. init must run first, because every IPC call and the local auth lookup read mContext.
 * Results always reach the caller as an AcApiResponse through the callback.
 */
package com.platform.usercenter.movehome.ams.api

import android.content.Context
import android.text.TextUtils
import com.calnotec.DeviceIdManager
import com.calnotec.TicketApi
import com.calnotec.AcIdNetworkManager
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.bean.AcEncryptGuidResponse
import com.platform.usercenter.account.ams.bean.AcSaveTicketRequestBean
import com.platform.usercenter.account.ams.bean.AcSaveTicketResponse
import com.platform.usercenter.account.ams.bean.AcTicketLoginResponse
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.IpcRequest
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.basic.annotation.Keep
import com.platform.usercenter.common.util.AcEnvUtil
import app.util.FidoLogger
import com.platform.usercenter.common.util.AcRequestHelper
import com.platform.usercenter.common.util.AcThreadPoolUtils
import com.platform.usercenter.movehome.ams.api.bean.AcGetTicketBean
import app.util.JsonHelper
import sdk.AcSdkHelper

/**
 * ac 账号备份恢复辅助方法的Manager
 */
@Keep
object AcAccountBackupManager {

    private const val TAG = "AcAccountBackupManager"
    /**
     * Holds the application context rather than the context passed to init, so this object never
     * keeps an Activity alive; it stays null until init is called.
     */
    private var mContext: Context? = null

    /**
     * 初始化
     */
    @JvmStatic
    fun init(context: Context) {
        AcSdkHelper.init(context)
        mContext = context.applicationContext
    }

    /**
     * to login account by ticket
     */
    @JvmStatic
    fun loginByTicket(callback: AcCallback<AcApiResponse<Any>>?) {
        // A null callback leaves nowhere to report the result, so the call only logs and returns
        // without sending anything.
        if (callback == null) {
            FidoLogger.info(TAG, "ticket and callback can't be null")
            return
        }
        // This request carries no data body, unlike saveTicket, so the type code alone selects the
        // operation.
        val msg = IpcRequest()
        msg.setType(-1005)
        AcRequestHelper.sendIpcRequest(false, mContext, msg,
            AcEnvUtil.getBasicInfo(mContext), AcTicketLoginResponse::class.java, "", false) { data ->
            FidoLogger.info(TAG, "loginByTicket : code= ${data.code} msg= ${data.msg}")
            // Only the code and message are passed on; any payload is replaced with null, so
            // callers learn just success or failure.
            callback.call(AcApiResponse(data.code, data.msg, null))
        }
    }

    /**
     * request encrypt guid
     */
    @JvmStatic
    fun requestEncryptGuid(callback: AcCallback<AcApiResponse<String>>?) {
        if (callback == null) {
            FidoLogger.info(TAG, "callback can't be null")
            return
        }
        val msg = IpcRequest()
        msg.setType(-1006)
        val basicInfoBean = AcEnvUtil.getBasicInfo(mContext)
        AcRequestHelper.sendIpcRequest(false, mContext, msg, basicInfoBean,
            AcEncryptGuidResponse::class.java, "", false) { data ->
            FidoLogger.info(TAG, "requestEncryptGuid: ${data.msg}")
            // The guid is taken out only on success with non-null data. The cast relies on the
            // response class given to sendIpcRequest. Otherwise the same code and message are
            // returned with null data.
            if (data.isSuccess && data.data != null) {
                callback.call(AcApiResponse(data.code, data.msg, (data.data as AcEncryptGuidResponse).encryptGuid))
            } else {
                callback.call(AcApiResponse(data.code, data.msg, null))
            }
        }
    }

    /**
     * The TicketApi is built for the given host, which is null when the local auth lookup returned
     * nothing. On success the server's own code is replaced by ResponseEnum.SUCCESS, and the
     * ticket response is passed through. On failure the server's code and message are passed on
     * with null data.
     */
    private fun requestServiceTicket(context: Context, host: String?,
                                     request: AcGetTicketBean.Request?, callback: AcCallback<AcApiResponse<AcGetTicketBean.Response>>) {
        val ticketApi: TicketApi = AcIdNetworkManager.getInstance(context)
            .getRetrofitApi(host, TicketApi::class.java)
        AcIdNetworkManager.getInstance(context).handleRetrofitCall(ticketApi.generateAuthnTicket(request), null) { data ->
            if (data.isSuccess && data.data != null) {
                callback.call(AcApiResponse(ResponseEnum.SUCCESS.code,
                    ResponseEnum.SUCCESS.msg, data.data as AcGetTicketBean.Response))
            } else {
                callback.call(AcApiResponse(data.code, data.msg, null))
            }
        }
    }

    /**
     * request service ticket
     */
    @JvmStatic
    fun requestTicket(context: Context?, guid: String?, signParam: String?, isPasswordVerified: Boolean,
                      token: String?, appId: String?,
                      callback: AcCallback<AcApiResponse<AcGetTicketBean.Response>>?) {
        // Validation also runs on the pool thread, so even error callbacks come from a worker
        // thread, not the caller's thread.
        AcThreadPoolUtils.execute {
            if (callback == null) {
                FidoLogger.info(TAG, "callback can't be null")
                return@execute
            }
            // Checks run in a fixed order: context, guid, token, appId, then the password flag.
            // Only the first failure is reported. For example, with both guid and token empty,
            // only BACKUP_GUID_IS_NULL comes back.
            if (context == null) {
                FidoLogger.info(TAG, "context can't be null")
                callback.call(AcApiResponse(ResponseEnum.BACKUP_CONTEXT_IS_NULL.code,
                    ResponseEnum.BACKUP_CONTEXT_IS_NULL.msg, null))
                return@execute
            }
            if (TextUtils.isEmpty(guid)) {
                FidoLogger.info(TAG, "guid can't be null")
                callback.call(AcApiResponse(ResponseEnum.BACKUP_GUID_IS_NULL.code,
                    ResponseEnum.BACKUP_GUID_IS_NULL.msg, null))
                return@execute
            }

            if (TextUtils.isEmpty(token)) {
                FidoLogger.info(TAG, "token can't be null")
                callback.call(AcApiResponse(ResponseEnum.BACKUP_TOKEN_IS_NULL.code,
                        ResponseEnum.BACKUP_TOKEN_IS_NULL.msg, null))
                return@execute
            }

            if (TextUtils.isEmpty(appId)) {
                FidoLogger.info(TAG, "appid can't be null")
                callback.call(AcApiResponse(ResponseEnum.BACKUP_APPID_IS_NULL.code,
                    ResponseEnum.BACKUP_APPID_IS_NULL.msg, null))
                return@execute
            }
            if (!isPasswordVerified) {
                FidoLogger.info(TAG, "Password verify failed")
                callback.call(AcApiResponse(ResponseEnum.BACKUP_PASSWORD_VERIFY_FAIL.code,
                    ResponseEnum.BACKUP_PASSWORD_VERIFY_FAIL.msg, null))
                return@execute
            }
            FidoLogger.info(TAG, "isPasswordVerified : $isPasswordVerified appid: $appId")
            var packageSign: String? = ""
            var authResponse: AuthResponse? = null

            // This uses the stored mContext, not the context parameter. appId!! holds because the
            // empty check above has already returned for null.
            authResponse = AcRequestHelper.requestLocal(mContext!!,
                "AuthLocal", appId!!, AuthResponse::class.java)
            // packageSign stays "" when there is no auth response or it carries no signature.
            if (authResponse != null && authResponse.pkgSign != null) {
                packageSign = authResponse.pkgSign
            }

            // appKey stays "" when AcAccountManager has no config for this appId.
            var appKey: String? = ""
            val accountConfig = AcAccountManager.getConfig(appId)
            if (accountConfig != null) {
                appKey = accountConfig.appKey
            }

            val signHelper = AcEnvUtil.signHelper
            // The sign combines appId, appKey, packageSign and the caller's signParam. The request
            // then carries the token, guid, this sign, the appKey and the device id.
            val appKeySign = signHelper.getAppKeySign(context, appId, appKey, packageSign, signParam)
            val request = AcGetTicketBean.Request(token,
                guid, appKeySign, appKey, DeviceIdManager.getInstance(context).deviceId)
            requestServiceTicket(context, authResponse?.host, request, callback)
        }
    }

    /**
     * to save ticket from callback
     */
    @JvmStatic
    fun saveTicket(ticket: String?, needCta: Boolean, callback: AcCallback<AcApiResponse<Any>>?) {
        if (callback == null) {
            FidoLogger.info(TAG, "callback can't be null")
            return
        }
        //在参数为空的情况下，前置返回错误
        if (TextUtils.isEmpty(ticket)) {
            FidoLogger.info(TAG, "ticket can't be empty")
            callback.call(AcApiResponse(ResponseEnum.BACKUP_TICKET_IS_NULL.code,
                    ResponseEnum.BACKUP_TICKET_IS_NULL.msg, null))
            return
        }
        // A non-empty ticket reaches this point, so the request built below always has a ticket to
        // send.
        FidoLogger.info(TAG, "needCta: $needCta")
        // The ticket and needCta are sent as a JSON body in the IPC data, the only IPC call here
        // that sets data.
        val body = JsonHelper.toJson(AcSaveTicketRequestBean(ticket, needCta))
        val msg = IpcRequest()
        msg.setType(-1004)
        msg.setData(body)
        AcRequestHelper.sendIpcRequest(false, mContext, msg,
            AcEnvUtil.getBasicInfo(mContext), AcSaveTicketResponse::class.java, "", false) { data ->
            FidoLogger.info(TAG, "loginByTicket : code= ${data.code} msg= ${data.msg}")
            // As in loginByTicket, the response payload is dropped and only the code and message
            // are returned.
            callback.call(AcApiResponse(data.code, data.msg, null))
        }
    }
}
