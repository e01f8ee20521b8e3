/*
 * Builds the string-keyed maps that callers attach to trace records, and sends network-error and
 * binder-depth events through the uploader from AcAccountManager. Builders that take tokens never
 * copy token values: presence reduces each one to "empty" or "not empty". Builders that take a
 * nullable object return an empty map for null. Both upload methods return after only an error log
 * when no uploader is registered.
 */
package com.platform.usercenter.account.ams.trace

import android.content.Context

import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.apis.beans.AcRefreshTokenResponse
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.oauth.beans.AcOAuthResult
import com.platform.usercenter.common.util.AcEnvUtil
import app.util.FidoLogger

import w7.AcSdkHelper
import w7.TimeFormatHelper

internal object TraceHelper {

    @JvmStatic
    fun getUuid2(): String {
        return AcSdkHelper.getUuid()
    }

    @JvmStatic
    fun buildHostInfo(host: String, httpCode: Int, rawRes: String?): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>(
            "host" to host,
            "code" to httpCode.toString()
        )
        rawRes?.let { map["message"] = it }
        return map
    }

    @JvmStatic
    fun buildEnvInfo(context: Context): MutableMap<String, Any> {
        // sdkVersion: SDK版本
        return mutableMapOf(
            "threadId" to Thread.currentThread().id,
            "pkgName" to AcEnvUtil.getPackageName(context),
            "appVersion" to AcEnvUtil.getAppVersionName(context),
            "sdkVersion" to AcSdkHelper.getSdkVersionName()
        )
    }

    @JvmStatic
    fun buildResponseInfo(
        context: Context,
        bizAppId: String,
        bizAppKey: String,
        response: AcApiResponse<*>
    ): MutableMap<String, Any> {
        return mutableMapOf(
            "bizAppId" to bizAppId,
            "bizAppKey" to bizAppKey,
            "threadId" to Thread.currentThread().id,
            "pkgName" to AcEnvUtil.getPackageName(context),
            "code" to response.code,
            "msg" to (response.msg ?: "")
        )
    }

    fun buildBizInfo(bizAppId: String, bizAppKey: String): MutableMap<String, Any> {
        return mutableMapOf(
            "bizAppId" to bizAppId,
            "bizAppKey" to bizAppKey,
            "threadId" to Thread.currentThread().id
        )
    }

    @JvmStatic
    fun buildAuthCodeMap(response: AcApiResponse<*>): Map<String, Any> {
        // A non-null data must be an AcOAuthResult for the cast to succeed; only whether its
        // authCode is set is recorded.
        return response.data?.let { mapOf("ac" to presence((it as AcOAuthResult).authCode)) } ?: emptyMap()
    }

    /**
     * The access token is reduced to presence, but deviceId is copied as it is.
     */
    fun buildTokenMap(accessToken: AcAccountToken?): Map<String, Any> {
        return accessToken?.let {
            mutableMapOf(
                "at" to presence(it.accessToken),
                "dd" to it.deviceId
            )
        } ?: emptyMap()
    }

    /**
     * Expiry and refresh-advance values are turned into strings, so the map's values are strings
     * unless an AuthResponse property returns another type.
     */
    fun buildAuthResponseMap(authResponse: AuthResponse?): Map<String, Any> {
        return authResponse?.let {
            mutableMapOf(
                "it" to presence(it.idToken),
                "at" to presence(it.accessToken),
                "rt" to presence(it.refreshToken),
                "ps" to it.pkgSign,
                "dd" to it.deviceId,
                "ht" to it.host,
                "rfe" to it.refreshTokenExp.toString(),
                "rfad" to it.refreshTokenRfAdv.toString(),
                "ace" to it.accessTokenExp.toString(),
                "acad" to it.accessTokenRfAdv.toString()
            )
        } ?: emptyMap()
    }

    /**
     * Any type is judged by its toString: null gives "empty", "" gives "empty", and "abc" or 0
     * gives "not empty".
     */
    private fun presence(value: Any?): String {
        return if (value == null || value.toString().isEmpty()) "empty" else "not empty"
    }

    fun buildSuccessMap(isSuccess: Boolean, errorMsg: String?): MutableMap<String, Any> {
        return mutableMapOf(
            "isSuccess" to isSuccess.toString(),
            "message" to (errorMsg ?: "")
        )
    }

    fun buildErrorInfo(
        bizAppId: String,
        bizAppKey: String,
        errorCode: Int,
        errorMsg: String?
    ): MutableMap<String, Any> {
        // Here code stays an Int, unlike buildRequestErrorMap, which stores it as a string.
        return mutableMapOf<String, Any>(
            "bizAppId" to bizAppId,
            "bizAppKey" to bizAppKey,
            "threadId" to Thread.currentThread().id,
            "code" to errorCode
        ).apply { errorMsg?.let { this["message"] = it } }
    }

    fun buildHostBizInfo(bizAppId: String, bizAppKey: String, host: String): MutableMap<String, Any> {
        return mutableMapOf(
            "bizAppId" to bizAppId,
            "bizAppKey" to bizAppKey,
            "host" to host
        )
    }

    fun buildRequestInfo(
        requestType: Int,
        basicInfo: String,
        tokenRes: String?
    ): MutableMap<String, Any> {
        // paramsJson is judged only by null, so an empty tokenRes still counts as "not empty",
        // unlike presence.
        return mutableMapOf(
            "requestType" to requestType.toString(),
            "basicInfo" to basicInfo,
            "paramsJson" to if (tokenRes == null) "empty" else "not empty"
        )
    }

    fun buildRequestErrorMap(requestType: Int, errorCode: Int, errorMsg: String?): MutableMap<String, Any> {
        return mutableMapOf<String, Any>(
            "requestType" to requestType.toString(),
            "code" to errorCode.toString()
        ).apply { errorMsg?.let { this["message"] = it } }
    }

    fun buildRefreshTokenMap(refreshTokenResponse: AcRefreshTokenResponse?): Map<String, Any> {
        // There are three outcomes: a null response gives an empty map, a response without
        // v3TokenResp gives token=empty, and otherwise the presence of three tokens.
        return refreshTokenResponse?.let {
            val tokenResp = it.v3TokenResp
            tokenResp?.run {
                mutableMapOf(
                    "it" to presence(idToken),
                    "at" to presence(accessToken),
                    "rt" to presence(refreshToken)
                )
            } ?: mutableMapOf("token" to "empty")
        } ?: emptyMap()
    }

    @JvmStatic
    fun uploadNetworkErrorTrace(
        bizAppId: String,
        bizAppKey: String,
        methodId: String,
        params: String,
        host: String,
        pkgName: String,
        pkgVersion: String,
        timeStamp: Long,
        code: Int,
        message: String,
        traceId: String
    ) {
        // Any exception raised while building or uploading is caught and logged, so it never
        // reaches the caller.
        try {
            val uploader = AcAccountManager.getTraceUploader()
            if (uploader == null) {
                FidoLogger.error("TraceHelper", "networkErrorTrace fail! uploader is null, code: $code, message: $message, traceId: $traceId")
                return
            }

            val eventId = "3012"
            val categoryId = "106"
            val tableName = "AccountSdk_network"
            val extend: MutableMap<String, Any> = mutableMapOf<String, Any>().apply {
                this["bizAppId"] = bizAppId
                this["bizAppKey"] = bizAppKey
                this["method_id"] = methodId
                this["params"] = params
                this["host"] = host
                this["pkgName"] = pkgName
                this["pkgVersion"] = pkgVersion
                this["sdkVersion"] = AcSdkHelper.getSdkVersionName()
                // The raw epoch millis are formatted by TimeFormatHelper before upload, not sent
                // as a number.
                this["timeStamp"] = TimeFormatHelper.format(timeStamp)
                this["code"] = code.toString()
                this["message"] = message
                this["sdk_trace_id"] = traceId
            }
            uploader.upload(eventId, categoryId, tableName, extend)
            FidoLogger.info("TraceHelper", "networkErrorTrace upload, code: $code, message: $message, traceId: $traceId")
        } catch (e: Exception) {
            FidoLogger.error("TraceHelper", "networkErrorTrace upload failed, traceId: $traceId")
        }
    }

    /**
     * Unlike uploadNetworkErrorTrace, this has no try block, so an exception from the uploader
     * reaches the caller.
     */
    fun uploadBinderDepthTrace(
        bizAppId: String,
        bizAppKey: String,
        pkgName: String,
        pkgVersion: String,
        timeStamp: Long,
        code: Int,
        message: String,
        traceId: String
    ) {
        val uploader = AcAccountManager.getTraceUploader()
        if (uploader == null) {
            FidoLogger.error("TraceHelper", "binderDepthTrace fail! uploader is null, code: $code, message: $message, traceId: $traceId")
            return
        }

        val eventId = "3012"
        // It has the same eventId as the network trace but a different category and table, and no
        // params or host keys.
        val categoryId = "100"
        val tableName = "100000"
        val extend: MutableMap<String, Any> = mutableMapOf<String, Any>().apply {
            this["bizAppId"] = bizAppId
            this["bizAppKey"] = bizAppKey
            this["method_id"] = "binder_depth"
            this["pkgName"] = pkgName
            this["pkgVersion"] = pkgVersion
            this["sdkVersion"] = AcSdkHelper.getSdkVersionName()
            this["timeStamp"] = TimeFormatHelper.format(timeStamp)
            this["code"] = code.toString()
            this["message"] = message
            this["sdk_trace_id"] = traceId
        }
        uploader.upload(eventId, categoryId, tableName, extend)
        FidoLogger.info("TraceHelper", "binderDepthTrace upload, code: $code, message: $message, traceId: $traceId")
    }
}
