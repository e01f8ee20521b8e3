/*
 * Implements the account client on top of the account SDK's AccountAgent calls, sending each
 * asynchronous request through one RequestDispatcher under a request name and a fresh trace id.
 * Each dispatched action receives an inner callback, checks login state where needed, and gives
 * the SDK a callback built by createCallback or RealAccountInfoAction. getAccountToken turns the
 * asynchronous token call into a blocking one with awaitResult and SubmitterCallback, so it has to
 * run off the main thread. login and refreshToken first rebuild the SDK configuration through
 * reinitSdk, which stores the prior config in config. The companion hands out one shared client.
 */
package com.calnotec

import android.annotation.SuppressLint
import android.content.Context
import appstate.AppStateMonitor
import com.heytap.usercenter.accountsdk.AccountAgent
import com.heytap.usercenter.accountsdk.AccountAgentClient
import com.heytap.usercenter.accountsdk.AccountSDKConfig
import com.heytap.usercenter.accountsdk.http.AccountNameTask
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.account.ams.trace.TraceHelper
import app.util.FidoLogger
import com.platform.usercenter.common.util.AcThreadPoolUtils
import dispatch.RequestDispatcher
import submitter.TokenSubmitter

class OldAccountClient(mContext: Context) : AbstractAccountClient(mContext) {

    /**
     * Assigned in the init block; every asynchronous request goes through it, and getAccountToken
     * also reads its timeout.
     */
    val requester: RequestDispatcher
    /**
     * Set by reinitSdk to the SDK configuration in effect just before reinitSdk installs a copy
     * with a new page-state extension.
     */
    var config: AccountSDKConfig? = null
    override fun isTokenExist(): Boolean {
        return AccountAgent.isLogin(mContext, "")
    }

    override fun getAccountToken(): AcApiResponse<AcAccountToken?> {
        // awaitResult blocks its caller, so a main-thread call is refused at once with
        // GET_TOKEN_IN_MAIN_ERROR and no request is dispatched.
        if (AcThreadPoolUtils.isMainThread()) {
            FidoLogger.error("AcOldAccountClient", "getAccountToken error: main thread")
            val responseEnum = ResponseEnum.GET_TOKEN_IN_MAIN_ERROR
            return AcApiResponse<AcAccountToken?>(responseEnum.code, responseEnum.msg, null)
        }
        // Waits up to requester.getTimeout() for getAccountTokenAsync to hand its response to the
        // submitter through SubmitterCallback.
        var response: AcApiResponse<AcAccountToken?>? = AcThreadPoolUtils
            .awaitResult(
                requester.getTimeout()
            ) { submitter: TokenSubmitter ->
                getAccountTokenAsync(
                    SubmitterCallback(submitter)
                )
            }
        // A null result from awaitResult is replaced by an ERROR_UNKNOWN_INNER_ERROR response, so
        // callers never receive null.
        if (response == null) {
            FidoLogger.error("AcOldAccountClient", "getAccountToken error, data is null")
            val responseEnum = ResponseEnum.ERROR_UNKNOWN_INNER_ERROR
            response = AcApiResponse(responseEnum.code, responseEnum.msg)
        }
        return response
    }

    /**
     * Turns the asynchronous callback into a submission, which lets awaitResult return the
     * response.
     */
    internal class SubmitterCallback(private val submitter: TokenSubmitter) :
        AcCallback<AcApiResponse<AcAccountToken>> {
        override fun call(response: AcApiResponse<AcAccountToken>) {
            submitter.submit(response)
        }
    }

    override fun getAccountTokenAsync(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        // A new trace id per call ties the dispatcher entry to this action's log lines.
        val traceId = TraceHelper.getUuid2()
        requester.dispatch(
            "REQUEST_GET_ACCOUNT",
            traceId,
            callback,
            { innerCallback: AcCallback<Any> ->
                val isLogin = AccountAgent.isLogin(mContext, "")
                FidoLogger.info("AcOldAccountClient", "getAccountTokenAsync, isLogin? " + isLogin + "，traceId: " + traceId)
                // When no one is signed in, the action answers ERROR_NOT_AUTH through the inner
                // callback and never calls getSignInAccount.
                if (!isLogin) {
                    val responseEnum = ResponseEnum.ERROR_NOT_AUTH
                    innerCallback.call(
                        AcApiResponse<Any>(
                            responseEnum.code,
                            responseEnum.msg,
                            null
                        )
                    )
                    return@dispatch
                }
                AccountAgent.getSignInAccount(
                    mContext, "", createCallback(
                        this,
                        traceId,
                        "REQUEST_GET_ACCOUNT",
                        innerCallback
                    )
                )
            }
        )
    }

    /**
     * Reads the id synchronously from the SDK's stored account entity, without the dispatcher. No
     * entity gives ERROR_NOT_AUTH, and an entity with a null ssoid gives REMOTE_DATA_NULL with the
     * message "Id is null".
     */
    override fun getId(): AcApiResponse<String> {
        val accountEntity =
            AccountAgent.getAccountEntity(mContext, "")
        if (accountEntity == null) {
            FidoLogger.error("AcOldAccountClient", "getId failed! User didn't login")
            val responseEnum = ResponseEnum.ERROR_NOT_AUTH
            return AcApiResponse(responseEnum.code, responseEnum.msg)
        }
        val id = accountEntity.ssoid
        if (id == null) {
            FidoLogger.error("AcOldAccountClient", "getId failed! id is null")
            val responseEnum = ResponseEnum.REMOTE_DATA_NULL
            return AcApiResponse(responseEnum.code, "Id is null")
        }
        FidoLogger.info("AcOldAccountClient", "getId success")
        val responseEnum = ResponseEnum.SUCCESS
        return AcApiResponse(responseEnum.code, data = id)
    }

    override fun getAccountInfo(callback: AcCallback<AcApiResponse<AcAccountInfo?>>) {
        // On the main thread the work moves to a pool thread, where requestUserInfo performs the
        // same dispatch with its own trace id, and this call returns at once.
        if (AcThreadPoolUtils.isMainThread()) {
            FidoLogger.info("AcOldAccountClient", "run getAccountInfo on new thread")
            AcThreadPoolUtils.execute {
                requestUserInfo(
                    this,
                    callback
                )
            }
            return
        }
        val traceId = TraceHelper.getUuid2()
        requester.dispatch(
            "REQUEST_GET_USER_INFO",
            traceId,
            callback,
            RealAccountInfoAction(this, traceId)
        )
    }

    override fun login(
        context: Context,
        isShowPage: Boolean,
        callback: AcCallback<AcApiResponse<AcAccountToken?>>
    ) {
        val traceId = TraceHelper.getUuid2()
        requester.dispatch(
            "REQUEST_AUTH_SIGN_IN",
            traceId,
            callback,
            { innerCallback: AcCallback<Any> ->
                reinitSdk(
                    this, isShowPage
                )
                // reinitSdk runs before this request, so the SDK already carries the isShowPage
                // page state when reqSignInAccount starts. The caller's context, not mContext, is
                // passed to the SDK.
                AccountAgent.reqSignInAccount(
                    context, "", createCallback(
                        this,
                        traceId,
                        "REQUEST_AUTH_SIGN_IN",
                        innerCallback
                    )
                )
            }
        )
    }

    /**
     * Unlike login, this takes no context and never requests the page to be shown.
     */
    override fun refreshToken(callback: AcCallback<AcApiResponse<AcAccountToken?>>) {
        val traceId = TraceHelper.getUuid2()
        requester.dispatch(
            "REQUEST_REFRESH_TOKEN",
            traceId,
            callback,
            RefreshTokenAction(traceId, this)
        )
    }

    /**
     * Action for REQUEST_REFRESH_TOKEN. Its checks run in a fixed order, foreground first and then
     * login, and the first failing check answers through the inner callback and stops.
     */
    internal class RefreshTokenAction(
        private val traceId: String,
        private val client: OldAccountClient?
    ) : (AcCallback<Any>) -> Unit {
        override fun invoke(innerCallback: AcCallback<Any>) {
            // A background call fails with ERROR_JUMP_IN_BACKGROUND before reinitSdk is reached,
            // so the SDK config and client.config stay as they were.
            if (!AppStateMonitor.getInstance().isForeground()) {
                FidoLogger.error(
                    "AcOldAccountClient",
                    "refreshToken failed, app is in background，traceId: $traceId"
                )
                innerCallback.call(
                    AcApiResponse<Any>(
                        ResponseEnum.ERROR_JUMP_IN_BACKGROUND.code,
                        "Can't refresh token in background"
                    )
                )
                return
            }
            val isLogin =
                AccountAgent.isLogin(client!!.mContext, "")
            FidoLogger.info("AcOldAccountClient", "refreshToken, isLogin? " + isLogin + "，traceId: " + traceId)
            if (!isLogin) {
                val responseEnum = ResponseEnum.ERROR_NOT_AUTH
                innerCallback.call(
                    AcApiResponse<Any>(
                        responseEnum.code,
                        responseEnum.msg
                    )
                )
                return
            }
            // isShowPage false installs AccountPageState(false) before reqSignInAccount runs under
            // REQUEST_REFRESH_TOKEN.
            reinitSdk(client, false)
            AccountAgent.reqSignInAccount(
                client.mContext, "", createCallback(
                    client,
                    traceId,
                    "REQUEST_REFRESH_TOKEN",
                    innerCallback
                )
            )
        }
    }

    /**
     * Delegates to the base class and reports true whatever the base call did.
     */
    override fun switchEnv(env: Int, isOverseaOp: Boolean?): Boolean {
        super.switchEnv(env, isOverseaOp)
        return true
    }

    /**
     * 单例对象，用于创建实例
     */
    companion object Provider {
        @SuppressLint("StaticFieldLeak")
        var instance: OldAccountClient? = null

        /**
         * The lock is taken only while instance is null, and the check is repeated inside it so
         * that two racing first callers end up with the same client. The first caller's context is
         * kept, and later contexts are ignored.
         */
        fun getInstance(context: Context): OldAccountClient {
            var client = instance
            if (client == null) {
                synchronized(this) {
                    client = instance
                    if (client == null) {
                        client = OldAccountClient(context)
                        instance = client
                    }
                }
            }
            return client!!
        }

        /**
         * Wraps the request name, trace id, client and inner callback into one OldAccountCallback
         * that the SDK calls back.
         */
        private fun createCallback(
            client: OldAccountClient?,
            traceId: String,
            requestName: String,
            callback: AcCallback<Any>?
        ): AccountNameTask.onReqAccountCallback {
            return OldAccountCallback(requestName, traceId, client, callback)
        }

        /**
         * Reads the current SDK config into client.config first, then initializes the SDK with a
         * copy whose extension is AccountPageState(isShowPage). Reading before init is what keeps
         * the pre-change config.
         */
        private fun reinitSdk(client: OldAccountClient?, isShowPage: Boolean) {
            val baseAccountSDKConfig: AccountSDKConfig =
                AccountAgentClient.get().config
            client!!.config = baseAccountSDKConfig
            val configNew: AccountSDKConfig =
                AccountAgentClient.get().config.newBuilder()
                    .extension(AccountPageState(isShowPage)).create()
            AccountAgentClient.get().init(configNew)
        }

        /**
         * Used by the pool-thread path of getAccountInfo. It repeats the dispatch with a trace id
         * created on that thread.
         */
        private fun requestUserInfo(
            client: OldAccountClient,
            callback: AcCallback<AcApiResponse<AcAccountInfo?>>
        ) {
            val traceId = TraceHelper.getUuid2()
            client.requester.dispatch(
                "REQUEST_GET_USER_INFO",
                traceId,
                callback,
                RealAccountInfoAction(
                    client,
                    traceId
                )
            )
        }
    }

    /**
     * requester is a val with no initializer, so it must be assigned here, before any method can
     * dispatch.
     */
    init {
        requester = RequestDispatcher("AcOldAccountClient", "")
    }
}
