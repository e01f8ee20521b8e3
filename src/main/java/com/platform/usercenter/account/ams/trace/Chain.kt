/*
 * Records a chain of timed trace steps under one trace and business id, and serializes the whole
 * chain to JSON with Gson. Each add call stamps the caller's map with span ids, timing, payloads
 * and app/SDK versions, then appends it to list. Span ids come from curLogId, so calls must happen
 * in the order the steps should be numbered.
 */
package com.platform.usercenter.account.ams.trace

import android.content.Context

import androidx.annotation.Keep

import com.platform.usercenter.common.util.AcEnvUtil

import w7.AcSdkHelper
import com.google.gson.Gson

@Keep
class Chain(
    val traceId: String,
    val businessId: String,
    @Transient val logParentId: String = "0"
) {
    private val terminal: String = TERMINAL_SDK

    @Transient
    var curLogId: Int = 0 // 默认值为零
    val list = arrayListOf<Map<String, Any>>()
    val timestamp = System.currentTimeMillis()
    @Transient
    var curLogSpanId: String = ""

    fun add(
        context: Context,
        map: MutableMap<String, Any>,
        startMillis: Long,
        endMillis: Long,
        methodId: String,
        eventId: String?,
        requestBody: String?,
        responseBody: String?,
        result: Boolean? = null
    ) {
        curLogId++
        val logSpanId = if (logParentId == "0") "$curLogId" else "$logParentId.$curLogId"
        curLogSpanId = logSpanId

        map.put("logSpanId", logSpanId)
        map.put("logParentId", logParentId)
        map.put("startMillis", startMillis.toString())
        map.put("endMillis", endMillis.toString())
        map.put("methodId", methodId)
        eventId?.let {
            map.put("eventId", it)
        }
        requestBody?.let {
            map.put("requestBody", it)
        }
        responseBody?.let {
            map.put("responseBody", it)
        }

        // 公共参数
        val appVersion = AcEnvUtil.getAppVersionName(context)
        map.put("appVersion", appVersion)
        val sdkVersion = AcSdkHelper.getSdkVersionName()
        map.put("sdkVersion", sdkVersion)
        result?.let {
            map.put("_result", if (it) RESULT_SUCCESS else RESULT_FAIL)
        }

        // The caller's map object itself is stored, so later changes to it by the caller also
        // appear in the JSON.
        list.add(map)
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    private companion object {
        private const val RESULT_SUCCESS = "SUCCESS"
        private const val RESULT_FAIL = "FAIL"
        private const val TERMINAL_SDK = "ACCOUNT_SDK"
    }
}
