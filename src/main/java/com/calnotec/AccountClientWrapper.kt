/*
 * Routes each account call here to one of several backing clients, chosen afresh on every call.
 * withAccountClient checks in order: first whether the account is a guest, then whether a binder
 * provider exists, and otherwise prepares opAgent and falls back to the shared OldAccountClient
 * with a configured timeout. Each overridden method passes its work as a lambda along with an
 * onFailed handler. Synchronous methods capture the result in a local variable, while asynchronous
 * ones forward it to the callback. State shared across calls is the two lazily built clients and
 * the registered opAgent.
 */
package com.calnotec

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.heytap.usercenter.accountsdk.AccountAgent
import com.heytap.usercenter.accountsdk.AccountAgentInterface
import com.platform.usercenter.account.ams.AcAccountConfig
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.constants.AcConstants
import app.util.FidoLogger
import opagent.OpAgentUtil
import app.util.CryptoUtil
import java.util.Locale

/**
 * 账号的基础功能客户端封装，包括每次运行状态检测和初始化，授权实现方式选择等
 */
class AccountClientWrapper(
    private val appId: String,
    private var context: Context
) : IAcAccountClient {

    /**
     * Built on the first guest call and reused for every later guest call.
     */
    private val guestClient by lazy { GuestAccountClient() }
    private val defaultClient by lazy {
        InnerAccountClient(appId, context)
    }
    /**
     * Once non-null, initOpAgent skips brand detection and agent loading entirely and returns
     * true.
     */
    private var opAgent: AccountAgentInterface? = null

    /**
     * Registers the OP account agent if needed; returns false when it could not be created
     * and [onFailed] has already been called.
     */
    private fun initOpAgent(onFailed: (code: Int, message: String) -> Unit): Boolean {
        // Stays false if hashing throws, so an error here leaves the device unmatched and the
        // method still returns true.
        var isOpDevice = false
        // The outer run lets return@run jump straight to the final return true without leaving the
        // method.
        run {
            if (opAgent != null) {
                return@run
            }
            try {
                // compares the MD5 of the upper-cased device brand with a fixed hash
                val brand = Build.BRAND
                // The brand is upper-cased with the default locale before hashing, so the match
                // depends on that locale's casing rules.
                val md5 = CryptoUtil.md5Base64Url(brand.uppercase(Locale.getDefault()).toByteArray())
                isOpDevice = TextUtils.equals("5836b6c1f251363d1ebc8e1c2e1fb9b9", md5)
            } catch (throwable: Throwable) {
                FidoLogger.error("AcApkUtils", "isOpDevice failed $throwable")
            }
            if (isOpDevice) {
                run {
                    // Without this package installed, no agent is attempted and the method still
                    // reports success.
                    if (!AccountPackageHelper.isPackageInstalled(context, AcConstants.PACKAGE_NAME_OPS_ACCOUNT)) {
                        return@run
                    }
                    FidoLogger.info("AcClientWrapper", "try to init opAgent")
                    // A missing config for appId counts as false.
                    val heytap = AcAccountManager.getConfig(appId)?.isOpHeytap ?: false
                    OpAgentUtil.initialize(context)
                    FidoLogger.info(
                        "AcClientWrapper",
                        "initOpAgent，try to initial opAgent, isHt? ${heytap}"
                    )
                    try {
                        val agent: AccountAgentInterface
                        // The no-argument wrapper is loaded only when OpAgentUtil is not
                        // initialized and the config flag is off. Otherwise the second wrapper
                        // receives the negated flag through its Boolean constructor, so a false
                        // flag passes true.
                        agent = if (!OpAgentUtil.isInitialized && !heytap) {
                            FidoLogger.info(
                                "AcClientWrapper",
                                "initOpAgent，try to init opOwn"
                            )
                            val wrapperStr = "com.heytap.opsdk.OPOwnAccountAgentWrapper"
                            Class.forName(wrapperStr).newInstance() as AccountAgentInterface
                        } else {
                            FidoLogger.info(
                                "AcClientWrapper",
                                "initOpAgent，try to init opAccount"
                            )
                            val wrapperStr = "com.heytap.OPAccountAgentWrapper"
                            Class.forName(wrapperStr).getConstructor(
                                java.lang.Boolean.TYPE
                            ).newInstance(!heytap) as AccountAgentInterface
                        }
                        // Keeping the agent lets later calls skip detection and reflection.
                        opAgent = agent
                        AccountAgent.register(context, agent)
                    } catch (throwable: Throwable) {
                        FidoLogger.error("AcClientWrapper", "find opAgent error! $throwable")
                        val errorEnum = ResponseEnum.ERROR_GET_OP_AGENT_ERROR
                        // Any reflection or registration error reaches the caller's onFailed, and
                        // returning false stops withAccountClient before any client runs.
                        onFailed(errorEnum.code, errorEnum.message)
                        return false
                    }
                }
            }

        }
        return true
    }

    /**
     * Invokes action with exactly one client, or calls onFailed only when initOpAgent fails. The
     * two are never both invoked on one call.
     */
    private fun withAccountClient(
        onFailed: (code: Int, message: String) -> Unit,
        action: (client: IAcAccountClient) -> Unit
    ) {
        // Guest status from either manager takes priority, so guests never trigger the provider
        // check or agent loading.
        if (AcAccountManager.isGuest() || AccountAgent.isGuest(null)) {
            action.invoke(guestClient)
            return
        }
        // When the provider exists, the inner client is used and opAgent setup is skipped.
        if (BinderProvider.isProviderExist(context)) {
            action.invoke(defaultClient)
            return
        }

        if (!initOpAgent(onFailed)) {
            return
        }

        // The timeout on the shared requester is set before every use, falling back to
        // DEFAULT_REQ_TIMEOUT when getConfig returns null.
        AcAccountManager.getConfig(appId).apply {
            OldAccountClient.getInstance(context).requester
                .setTimeout(this?.timeout ?: AcAccountConfig.DEFAULT_REQ_TIMEOUT)
            action.invoke(OldAccountClient.getInstance(context))
        }

    }

    override fun isTokenExist(): Boolean {
        var isTokenExist: Boolean = false
        // If agent setup fails, the answer is false.
        withAccountClient(onFailed = { _, _ ->
            isTokenExist = false
        }) {
            isTokenExist = it.isTokenExist()
        }
        return isTokenExist
    }

    /**
     * Asynchronous methods like this one report setup failure through the same callback, as an
     * AcApiResponse carrying only code and message.
     */
    override fun getSdkToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        withAccountClient(onFailed = { code, message ->
            callback.call(AcApiResponse(code, message))
        }) {
            it.getSdkToken(callback)
        }
    }

    override fun login(
        context: Context,
        isShowPage: Boolean,
        callback: AcCallback<AcApiResponse<AcAccountToken>>
    ) {
        withAccountClient(onFailed = { code, message ->
            callback.call(AcApiResponse(code, message))
        }) {
            it.login(context, isShowPage, callback)
        }
    }

    override fun getAccountToken(): AcApiResponse<AcAccountToken> {
        val unknownEnum = ResponseEnum.ERROR_UNKNOWN_CLIENT_ERROR
        // This value is overwritten by either the client's response or the failure code. Both
        // lambdas run synchronously inside withAccountClient, so the return reads the final value.
        var acApiResponse: AcApiResponse<AcAccountToken> = AcApiResponse(
            unknownEnum.code,
            unknownEnum.message
        )
        withAccountClient(onFailed = { code, message ->
            acApiResponse = AcApiResponse(code, message)
        }) {
            acApiResponse = it.getAccountToken()
        }
        return acApiResponse
    }

    override fun getAccountTokenAsync(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        withAccountClient(onFailed = { code, message ->
            callback.call(AcApiResponse(code, message))
        }) {
            it.getAccountTokenAsync(callback)
        }
    }

    override fun getH5Token(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        withAccountClient(onFailed = { code, message ->
            callback.call(AcApiResponse(code, message))
        }) {
            it.getH5Token(callback)
        }
    }

    override fun getAccountInfo(callback: AcCallback<AcApiResponse<AcAccountInfo>>) {
        withAccountClient(onFailed = { code, message ->
            callback.call(AcApiResponse(code, message))
        }) {
            it.getAccountInfo(callback)
        }
    }

    /**
     * Same capture pattern as getAccountToken, but for a String payload.
     */
    override fun getId(): AcApiResponse<String> {
        val unknownEnum = ResponseEnum.ERROR_UNKNOWN_CLIENT_ERROR
        var acApiResponse = AcApiResponse<String>(unknownEnum.code, unknownEnum.message)
        withAccountClient(onFailed = { code, message ->
            acApiResponse = (AcApiResponse(code, message))
        }) {
            acApiResponse = it.getId()
        }
        return acApiResponse
    }

    override fun refreshToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        withAccountClient(onFailed = { code, message ->
            callback.call(AcApiResponse(code, message))
        }) {
            it.refreshToken(callback)
        }
    }

    override fun switchEnv(env: Int, isOpOverSea: Boolean?): Boolean {
        var ret = false
        // Setup failures are ignored here, leaving ret false.
        withAccountClient(onFailed = { _, _ ->

        }) {
            ret = it.switchEnv(env, isOpOverSea)
        }
        return ret
    }

}
