/*
 * Collects per-trace chains of method events and uploads them in batches with limits on retries.
 * getOrCreateChain registers a chain per traceId, and addToChain appends events to it. finishChain
 * removes the chain and hands it to a pool thread. There, persistChain merges it into chainList,
 * which is loaded from TraceStorage when empty, sorted by timestamp and capped at 30. It then
 * either uploads the whole list or saves the chain to storage. shouldUpload blocks uploads after
 * too many failures in a day and otherwise needs force, more than 10 chains, or 12 hours since the
 * last upload. The upload time and failure counters live in this singleton and are mirrored to
 * TraceStorage config keys, so setTraceStorage must run first for anything to be restored or
 * saved.
 */
package com.platform.usercenter.account.ams.trace

import android.content.Context

import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.common.net.NetworkManager
import app.util.FidoLogger
import com.platform.usercenter.common.util.AcThreadPoolUtils

import traceapi.TraceRetrofitApi

import tracestorage.TraceStorage

import sdkutil.SignUtil

import timeutil.TimeUtil

object AcChainManager {
    private const val TAG = "AcChainManager"
    private const val SP_KEY_UPLOAD_TIME = "SP_KEY_UPLOAD_TIME"
    private const val SP_KEY_UPLOAD_FAIL_TIME = "SP_KEY_UPLOAD_FAIL_TIME"
    private const val SP_KEY_UPLOAD_FAIL_COUNT = "SP_KEY_UPLOAD_FAIL_COUNT"
    /**
     * The check is strictly greater than, so uploads stop once the count reaches 6 and stay
     * stopped until the 24-hour reset.
     */
    private const val MAX_FAIL_COUNT_ONE_DAY = 5
    /**
     * When the list passes this size, the oldest chains are dropped from memory and from storage.
     */
    private const val MAX_CHAIN_SIZE = 30
    /**
     * This is 43,200,000 ms between timed uploads.
     */
    private const val DELTA_TIME_12_HOURS = 12 * 3600 * 1000L

    private var traceStorage: TraceStorage? = null
    /**
     * Holds finished chains waiting for upload, oldest first once loaded from storage.
     */
    val chainList by lazy { mutableListOf<Chain>() }
    /**
     * Holds only chains still being built, keyed by traceId; finishChain takes them out.
     */
    private val currentChainMap by lazy { HashMap<String, Chain>() }
    /**
     * The value -1 means the time has not been read from storage yet in this process.
     */
    private var uploadTime: Long = -1L
    private var uploadFailTime: Long = -1L
    private var uploadFailCount: Long = 0L

    private class TimestampComparator : Comparator<Chain> {
        override fun compare(o1: Chain, o2: Chain): Int {
            return compareValues(o1.timestamp, o2.timestamp)
        }
    }

    fun setTraceStorage(traceStorage: TraceStorage) {
        this.traceStorage = traceStorage
    }

    @JvmStatic
    fun getOrCreateChain(traceId: String, businessId: String, logParentId: String = "0"): Chain {
        return currentChainMap[traceId]
            ?: Chain(traceId, businessId, logParentId).also { currentChainMap[traceId] = it }
    }

    @JvmStatic
    private fun findChain(traceId: String?): Chain? {
        return traceId?.let { currentChainMap[it] }
    }

    /**
     * context 当前的method的上下文
     * methodId 当前method
     * eventId 当前method的事件
     * requestBody 当前method的请求
     * responseBody 当前method的响应
     */
    @JvmStatic
    fun addToChain(
        traceId: String?,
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
        // An event for a null traceId, or for one with no open chain, is dropped without any log.
        findChain(traceId)?.add(
            context,
            map,
            startMillis,
            endMillis,
            methodId,
            eventId,
            requestBody,
            responseBody,
            result
        )
    }

    @JvmStatic
    fun checkUploadAsync(context: Context, networkManager: NetworkManager) {
        AcThreadPoolUtils.execute {
            checkUpload(context, networkManager)
        }
    }

    /*
    检查是否需要上传，会先把sp中缓存的数据读到内存中
     */
    private fun checkUpload(context: Context, networkManager: NetworkManager) {
        // Loading first lets the size rule in shouldUpload count chains cached by earlier runs.
        loadChainsFromStorage()
        if (shouldUpload(context, false)) {
            FidoLogger.info(TAG, "checkUpload -> upload")
            uploadChains(networkManager, context) {}
        }
    }

    @JvmStatic
    fun finishChain(
        context: Context,
        networkManager: NetworkManager,
        traceId: String,
        force: Boolean
    ) {
        // The chain is removed before submission, so later addToChain calls for this traceId are
        // dropped. An unknown traceId does nothing.
        currentChainMap.remove(traceId)?.let {
            submitChain(context, networkManager, it, force)
        }
    }

    /**
     * 提交当前的链接，决定是否需要上传
     * @param context
     * @param chain
     * @param force 不考虑上传条件，只要执行会尝试上传
     */
    fun submitChain(
        context: Context,
        networkManager: NetworkManager,
        chain: Chain,
        force: Boolean
    ) {
        AcThreadPoolUtils.execute {
            persistChain(chain, force, context, networkManager)
        }
    }

    /**
     * 保存chain到内存中，满足条件时尝试上传，未上传或上传失败时保存到sp中
     * @param chain
     * @param force 不考虑上传条件，只要执行会尝试上传
     * @param context
     * @param networkManager
     */
    private fun persistChain(
        chain: Chain,
        force: Boolean,
        context: Context,
        networkManager: NetworkManager
    ) {
        loadChainsFromStorage()
        FidoLogger.debug(TAG, "add chain $chain")
        // Trimming runs after the add. For example, 30 loaded chains plus this one makes 31, so
        // the oldest chain is removed from memory and from storage.
        chainList.add(chain)
        trimChainList()
        FidoLogger.info(TAG, "add chain, size: ${chainList.size}, forceUpload: $force")
        if (shouldUpload(context, force)) {
            // On failure only the new chain is saved. The other entries were either loaded from
            // storage or saved when they were added and not uploaded.
            uploadChains(networkManager, context) {
                // 上报失败才 保存
                traceStorage?.saveTraceChain(chain)
            }
        } else {
            // 上报接口暂时不需要上报，保存起来走补偿机制统一上报
            traceStorage?.saveTraceChain(chain)
        }
    }

    /**
     * 需要上传的条件
     * 1. 上传失败次数不超过最大失败次数
     * 并且满足以下任一条件：
     * 2. 强制上传
     * 3. 上传列表超过最大上传条数
     * 4. 满足定时上传的条件
     */
    private fun shouldUpload(
        context: Context,
        force: Boolean
    ): Boolean {
        val curTime = System.currentTimeMillis()
        // The failure state is read from storage only while uploadFailTime is -1, which is the
        // first call or the first call after a reset.
        if (uploadFailTime == -1L) { // 只有在没有初始化的时候才需要去获取failCount
            uploadFailTime = traceStorage?.getTraceConfig(
                SP_KEY_UPLOAD_FAIL_TIME,
                -1
            ) ?: -1L
            uploadFailCount =
                traceStorage?.getTraceConfig(SP_KEY_UPLOAD_FAIL_COUNT, 0) ?: 0L
        }
        // The window runs from the first failure. For example, a first failure at T with a count
        // of 6 blocks uploads until a call at T+24h clears both keys and the counters.
        if (uploadFailTime > 0 && (curTime - uploadFailTime) >= 24 * 3600 * 1000) {
            traceStorage?.removeTraceConfig(SP_KEY_UPLOAD_FAIL_TIME)
            traceStorage?.removeTraceConfig(SP_KEY_UPLOAD_FAIL_COUNT)
            uploadFailTime = -1L
            uploadFailCount = 0L
        }
        if (uploadFailCount > MAX_FAIL_COUNT_ONE_DAY) {
            FidoLogger.error(TAG, "failed counts bigger than MAX_FAIL_COUNT_ONE_DAY")
            return false
        }
        // More than 10 chains is enough, which is well below MAX_CHAIN_SIZE. For example, 11
        // chains upload without force.
        return (force || chainList.size > 10
                || run {
            if (uploadTime == -1L) {
                uploadTime =
                    traceStorage?.getTraceConfig(SP_KEY_UPLOAD_TIME, -1) ?: -1L
                // With no saved time, now is stored, so the timed rule first fires 12 hours after
                // first use instead of at once.
                if (uploadTime == -1L) {
                    uploadTime = System.currentTimeMillis()
                    traceStorage?.saveTraceConfig(SP_KEY_UPLOAD_TIME, uploadTime)
                }
            }
            (curTime - uploadTime) > DELTA_TIME_12_HOURS
        })
    }

    private fun loadChainsFromStorage() {
        if (chainList.isEmpty()) {
            // Storage is re-read whenever the list is empty, such as after a successful upload,
            // which also empties storage. With no TraceStorage set, nothing is loaded.
            val list = traceStorage?.getTraceChainAll() ?: return
            if (list.size > 1) {
                // Sorting oldest first makes trimChainList drop the oldest chains.
                list.sortWith(
                    TimestampComparator()
                )
            }
            chainList += list
            FidoLogger.info(TAG, "read all cache in sp, size ${chainList.size}")
        }
    }

    private fun trimChainList() {
        // For example, a size of 33 gives trimSize 3, so index 0 is removed three times.
        var trimSize = chainList.size - MAX_CHAIN_SIZE
        if (chainList.size > MAX_CHAIN_SIZE) {
            FidoLogger.info(TAG, "trimSize from ${chainList.size} to $MAX_CHAIN_SIZE")
            while (trimSize-- > 0) {
                val chain = chainList.removeAt(0)
                traceStorage?.removeTraceChain(chain.traceId)
            }
        }
    }

    private fun uploadChains(
        networkManager: NetworkManager,
        context: Context,
        uploadFailed: () -> Unit
    ) {
        if (chainList.isEmpty()) {
            FidoLogger.error(TAG, "uploadChains failed, chainStrList is empty")
            return
        }
        // The loop runs once; the labelled break only lets the failure path leave early.
        upload@ do {
            val curTime = System.currentTimeMillis()
            val dayCode = TimeUtil.of(curTime).dayCode
            val pkg = context.packageName
            // The signed string carries the same curTime and package that go in the request.
            val token = SignUtil.sign("v1.0,$pkg,$curTime")
            val apiService = networkManager.getRetrofitApi(null, TraceRetrofitApi::class.java)
            // Every chain in the list, including those loaded from storage, goes in one request as
            // its toString form.
            val chainStrList = chainList.map { chain ->
                chain.toString()
            }
            val call = if (networkManager.isOpen()) {
                apiService.uploadChainsOpen(curTime, dayCode, pkg, token, chainStrList)
            } else {
                apiService.uploadChains(curTime, dayCode, pkg, token, chainStrList)
            }
            FidoLogger.info(TAG, "uploadChains at $curTime")
            // 这里会慢一点，导致一个坑，本地保存和上传之间会有顺序错乱的可能，
            // 意思就是后存入的可能先上传，最后在上传之后再删除有一定概率删除后存入的
            val ret: AcApiResponse<*> =
                networkManager.retrofitCallSync(call, null)
            if (!ret.isSuccess) {
                FidoLogger.error(TAG, "uploadChains error: code ${ret.code}, msg ${ret.msg}")
                // The count is saved on every failure. The fail time is set only by the first
                // failure, so the 24-hour window starts there.
                uploadFailCount += 1L
                traceStorage?.saveTraceConfig(SP_KEY_UPLOAD_FAIL_COUNT, uploadFailCount)
                if (uploadFailTime == -1L) {
                    uploadFailTime = System.currentTimeMillis()
                    traceStorage?.saveTraceConfig(SP_KEY_UPLOAD_FAIL_TIME, uploadFailTime)
                }
                FidoLogger.error(
                    TAG,
                    "uploadChains error, curFailCount $uploadFailCount, preFailTime $uploadFailTime"
                )
                uploadFailed.invoke()
                break@upload
            }
            FidoLogger.info(TAG, "uploadChains success")
            // Success restarts the 12-hour timer and empties both the memory list and storage.
            // Failure leaves chainList as it is for the next attempt.
            uploadTime = System.currentTimeMillis()
            traceStorage?.saveTraceConfig(SP_KEY_UPLOAD_TIME, uploadTime)
            chainList.clear()
            traceStorage?.clearTraceChain()
        } while (false)
    }

}
