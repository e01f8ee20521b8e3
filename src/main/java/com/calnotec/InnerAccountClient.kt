/*
 * Serves tokens, profile info and ids for one app id from locally stored auth data, and falls back
 * to login or token refresh when that data is missing or close to expiry. Login, refresh and
 * profile requests all go through one RequestDispatcher, whose timeout comes from the app's
 * account config. Before any request is sent, a frequency controller checks it; each controller is
 * built once and kept in a static field of its API class. Login and refresh write a start entry to
 * a trace chain, and a wrapper callback writes the end entry and closes the chain before
 * forwarding the result. getAccountToken blocks on getAccountTokenAsync, which uses login status
 * and cached expiry times to return the cache, refresh, log in or report ERROR_NOT_AUTH.
 */
package com.calnotec

import android.app.Activity
import android.content.Context
import appstate.AppStateMonitor
import com.platform.usercenter.account.ams.AcAccountConfig
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.AuthRequestBean
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.IpcRequest
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.account.ams.trace.AcChainManager
import com.platform.usercenter.account.ams.trace.TraceHelper
import com.platform.usercenter.common.util.AcEnvUtil
import app.util.FidoLogger
import com.platform.usercenter.common.util.AcRequestHelper
import com.platform.usercenter.common.util.AcThreadPoolUtils
import dispatch.RequestDispatcher
import com.google.gson.Gson

/**
 * appId selects the account config. getAccountInfo, getId, isTokenExist and getAccountTokenAsync
 * also use it directly as the local-data key, while login and refresh use config.appId, or an
 * empty string when no config exists.
 */
internal class InnerAccountClient constructor(
    private val appId: String,
    mContext: Context
) : AbstractAccountClient(mContext) {

    /**
     * Every remote operation here is submitted through this dispatcher under a request name such
     * as REQUEST_REFRESH_TOKEN. Its timeout is also what getAccountToken passes to awaitResult.
     */
    private val requestQueue: RequestDispatcher =
        RequestDispatcher(
            "AcInnerAccountClient",
            appId
        ).apply {
            // The timeout is read once, at construction. With no config for this app id,
            // AcAccountConfig.DEFAULT_REQ_TIMEOUT is used.
            val config = AcAccountManager.getConfig(getAppId())
            setTimeout(config?.timeout ?: AcAccountConfig.DEFAULT_REQ_TIMEOUT)
        }

    /**
     * Created on first use; localAuthApi() hands the same instance to callers in this module.
     */
    private val authApi: LocalAuthApi by lazy { LocalAuthApi() }
    private val refreshApi: RefreshTokenApi by lazy { RefreshTokenApi() }
    private val profileApi: AccountServiceHolder by lazy { AccountServiceHolder() }
    private var clientContext: Context = mContext

    private fun getAppId() = appId

    // 刷新 token，isRefreshOldToken 为 true 时同时刷新旧账号的 token
    private fun refreshTokenInternal(
        context: Context,
        isRefreshOldToken: Boolean,
        callback: AcCallback<AcApiResponse<AcAccountToken>>
    ) {
        // Each call gets a fresh trace id, which ties together the start entry, the end entry, the
        // dispatcher submission and the log lines.
        val traceId = TraceHelper.getUuid2()
        val config = AcAccountManager.getConfig(appId)
        val chain = AcChainManager.getOrCreateChain(traceId, appId)
        val start = System.currentTimeMillis()
        // Wraps the caller's callback. The end entry records the response code, message and token
        // map, and the chain is finished with !isSuccess as its failure flag, both before the
        // result is forwarded.
        val callbackWrapper = AcCallback<AcApiResponse<AcAccountToken>> {
            chain.add(
                context,
                TraceHelper.buildErrorInfo(
                    appId,
                    config?.appKey ?: "",
                    it.code,
                    it.msg
                ),
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                "AcInnerAccountClient_refreshToken_response",
                "end",
                null,
                TraceHelper.buildTokenMap(it.data).toString(),
                it.isSuccess
            )
            val netManager = AcIdNetworkManager.getInstance(this.clientContext)
            AcChainManager.finishChain(this.clientContext, netManager, traceId, !it.isSuccess)
            callback.call(it)
        }
        // The start entry is added before the request is submitted, so it always comes before the
        // wrapper's end entry in the chain.
        chain.add(
            context,
            TraceHelper.buildBizInfo(appId, config?.appKey ?: ""),
            start,
            System.currentTimeMillis(),
            "AcInnerAccountClient_refreshToken",
            "start",
            null,
            null
        )
        // The block reports its single outcome through innerCallback, by way of resultCallback,
        // which logs the code and converts the result with toTokenResponse.
        requestQueue.submit(
            "REQUEST_REFRESH_TOKEN",
            traceId, callbackWrapper
        ) { innerCallback ->
            val refreshTokenApi = refreshApi
            // A missing config gives empty strings for app id and key instead of stopping the
            // refresh here.
            val configAppId = config?.appId ?: ""
            val appKey = config?.appKey ?: ""
            val resultCallback: (AcApiResponse<AuthResponse>) -> Unit = { res ->
                FidoLogger.info(
                    "AcInnerAccountClient",
                    "refreshToken response " + res.code + ", appId: " + appId + ", traceId: " + traceId
                )
                innerCallback.call(res.toTokenResponse())
            }
            // Refresh starts from the stored auth response. Without one, the call ends with
            // ERROR_NOT_AUTH, and neither the frequency check nor any request runs.
            val authResponse =
                AcRequestHelper.getLocalData(context, "AuthLocal", configAppId, AuthResponse::class.java)
            if (authResponse == null) {
                FidoLogger.error("AcRefreshTokenApi", "request error: auth token is null, traceId: " + traceId)
                resultCallback(ResponseEnum.ERROR_NOT_AUTH.run { AcApiResponse(code, msg) })
            } else {
                // The controller is kept in a static field, so every client in the process shares
                // one instance with a success strategy and an error strategy; whichever caller
                // comes first supplies the context that builds it.
                val controller = RefreshTokenApi.freqController
                    ?: AuthResultCache.Builder(context, "refreshApiControl")
                        .addStrategy("STRATEGY_SUCCESS")
                        .addStrategy("STRATEGY_ERROR")
                        .build().apply { RefreshTokenApi.freqController = this }
                // 被频控拦截时返回拦截的策略名，否则为 null
                val interruptedBy = controller.check(configAppId + "_refresh_token_api")
                // Only an unblocked call reaches requestRefresh. RefreshResultCallback receives
                // the controller along with the trace id, context and resultCallback.
                if (interruptedBy == null) {
                    refreshTokenApi.requestRefresh(
                        context,
                        authResponse,
                        configAppId,
                        appKey, traceId,
                        RefreshResultCallback(traceId, context, configAppId, controller, resultCallback)
                    )
                    // 开关，是否也要刷旧账号token
                    if (isRefreshOldToken) {
                        // The old-account refresh uses its own callback, and its outcome is never
                        // passed to resultCallback, so it cannot change what this method reports.
                        OldAccountClient.getInstance(context).refreshToken(OldTokenRefreshCallback())
                    }
                } else {
                    FidoLogger.error(
                        "AcRefreshTokenApi",
                        "request freq, interrupted by " + interruptedBy + " , traceId: " + traceId
                    )
                    // A block by the success strategy returns the stored auth response with the
                    // SUCCESS code, so toTokenResponse builds a token from it. A block by any
                    // other strategy yields REFRESH_FREQUENTLY_ERROR.
                    if (interruptedBy == "STRATEGY_SUCCESS") {
                        resultCallback(AcApiResponse(ResponseEnum.SUCCESS.code, "request frequently", authResponse))
                    } else {
                        resultCallback(ResponseEnum.REFRESH_FREQUENTLY_ERROR.run { AcApiResponse(code, msg) })
                    }
                }
            }
        }
    }

    /**
     * Maps the auth payload to the public token type. On success, data must be non-null because
     * every field is read with !!, and a null id becomes an empty string. On failure only the code
     * and message are kept.
     */
    private fun AcApiResponse<AuthResponse>.toTokenResponse(): AcApiResponse<AcAccountToken> {
        return if (isSuccess) {
            AcApiResponse(
                code,
                data = AcAccountToken(
                    data!!.accessToken,
                    data!!.deviceId,
                    data!!.id ?: "",
                    data!!.brand,
                    data!!.country,
                    data!!.idc
                )
            )
        } else {
            AcApiResponse(code, msg)
        }
    }

    /**
     * Returns the lazily created instance, creating it on the first call.
     */
    internal fun localAuthApi(): LocalAuthApi {
        return authApi
    }

    /**
     * Fetches the profile after the same stored-auth and frequency checks as refresh. Its
     * controller has only an error strategy, so every block returns GET_PROFILE_FREQUENTLY_ERROR.
     */
    override fun getAccountInfo(callback: AcCallback<AcApiResponse<AcAccountInfo>>) {
        val netManager = AcIdNetworkManager.getInstance(this.clientContext)
        // A trace upload check is triggered first, independent of how the profile request turns
        // out.
        AcChainManager.checkUploadAsync(this.clientContext, netManager)

        val traceId = TraceHelper.getUuid2()
        requestQueue.submit(
            "REQUEST_ACCOUNT_INFO",
            traceId, callback
        ) { innerCallback ->
            val config = AcAccountManager.getConfig(appId)
            val appKey = config?.appKey ?: ""
            val context = this.clientContext
            val resultCallback: (AcApiResponse<AcAccountInfo>) -> Unit = { res ->
                FidoLogger.info(
                    "AcInnerAccountClient",
                    "getAccountInfo response " + res.code + ", appId: " + appId + ", traceId: " + traceId
                )
                innerCallback.call(res)
            }
            // Only the presence of stored auth is checked here. Its contents are not sent; the
            // request gets the app id and key through the basic-info bean instead.
            if (AcRequestHelper.getLocalData(context, "AuthLocal", appId, AuthResponse::class.java) == null) {
                FidoLogger.error("AcGetProfileApi", "request error: auth token is null, traceId: " + traceId)
                resultCallback(ResponseEnum.ERROR_NOT_AUTH.run { AcApiResponse(code, msg) })
            } else {
                val controller = AccountServiceHolder.freqController
                    ?: AuthResultCache.Builder(context, "profileApiControl")
                        .addStrategy("STRATEGY_ERROR")
                        .build().apply { AccountServiceHolder.freqController = this }
                // The key joins the app id and the API name, kept in this controller apart from
                // the refresh and login controllers.
                val interruptedBy = controller.check(appId + "_get_profile_api")
                if (interruptedBy == null) {
                    // Apart from its type, the IPC request carries nothing; the app id and key
                    // travel in the environment bean filled from getBasicInfo.
                    val request = IpcRequest()
                    request.type = -1002
                    val bean = AcEnvUtil.getBasicInfo(context)
                    bean.bizAppId = appId
                    bean.bizAppKey = appKey
                    AcRequestHelper.request(
                        false, context, request, bean, AcAccountInfo::class.java, traceId, false,
                        ProfileResultCallback(traceId, controller, appId, resultCallback)
                    )
                } else {
                    FidoLogger.error(
                        "AcGetProfileApi",
                        "request freq, interrupted by " + interruptedBy + " , traceId: " + traceId
                    )
                    resultCallback(ResponseEnum.GET_PROFILE_FREQUENTLY_ERROR.run { AcApiResponse(code, msg) })
                }
            }
        }

    }

    /**
     * Blocking form of getAccountTokenAsync. It refuses to run on the main thread and otherwise
     * waits through awaitResult, using the dispatcher timeout.
     */
    override fun getAccountToken(): AcApiResponse<AcAccountToken>? {
        FidoLogger.info(
            "AcInnerAccountClient",
            "execute getAccountToken on " + Thread.currentThread().id + ", appId: " + appId
        )
        AcThreadPoolUtils.run {
            // The main-thread check returns at once, so a main-thread caller never starts login or
            // refresh.
            if (this.isMainThread()) {
                FidoLogger.error("AcInnerAccountClient", "getAccountToken error: main thread")
                // 在主线程调用，错误
                return ResponseEnum.GET_TOKEN_IN_MAIN_ERROR.run {
                    AcApiResponse(code, msg, null)
                }
            }

            val response: AcApiResponse<AcAccountToken>
            // awaitResult hands the lambda a submitter. The async callback pushes its response
            // through it.submit, and the awaited value comes back here.
            val responses: AcApiResponse<AcAccountToken>? =
                awaitResult(
                    requestQueue.getTimeout(),
                    {
                        getAccountTokenAsync(object : AcCallback<AcApiResponse<AcAccountToken>> {
                            override fun call(tokenResponse: AcApiResponse<AcAccountToken>) {
                                FidoLogger.info("AcInnerAccountClient", "getAccountToken callback")
                                it.submit(tokenResponse)
                            }
                        })
                    })
            // A null awaited result becomes ERROR_UNKNOWN_INNER_ERROR, so every path of this
            // method returns a non-null response.
            if (responses == null) {
                response =
                    ResponseEnum.ERROR_UNKNOWN_INNER_ERROR.run {
                        AcApiResponse(
                            code,
                            msg
                        )
                    }
            } else response = responses
            FidoLogger.info(
                "AcInnerAccountClient",
                "getAccountToken response on " + Thread.currentThread().id + ", code: " + response.code + ", appId: " + appId
            )
            // The outer class's context is named explicitly because this code runs with
            // AcThreadPoolUtils as the receiver of run.
            val netManager = AcIdNetworkManager.getInstance(this@InnerAccountClient.clientContext)
            AcChainManager.checkUploadAsync(this@InnerAccountClient.clientContext, netManager)
            return response
        }
    }

    /**
     * The cases are checked in order. Status 1 with a valid cache falls through to the expiry
     * checks, and status 2 without cached data reaches the final no-cache branch.
     */
    override fun getAccountTokenAsync(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        val loginStatus = LoginStatusChecker.getLoginStatus(clientContext)
        val response = localAuthApi().getLocalAuthResponse(clientContext, appId)
        FidoLogger.debug(
            "AcInnerAccountClient",
            "getAccountTokenAsync cache " + Gson().toJson(response) + ", appId: " + appId
        )
        FidoLogger.info("AcInnerAccountClient", "loginStatus " + loginStatus + ", has cache? " + response.isSuccess)

        // 失败的结果统一回调 ERROR_NOT_AUTH
        val wrapperCallBack = AcCallback<AcApiResponse<AcAccountToken>> {
            FidoLogger.debug(
                "AcInnerAccountClient",
                "getAccountTokenAsync callback " + Gson().toJson(it) + ", appId: " + appId
            )
            FidoLogger.info(
                "AcInnerAccountClient",
                "getAccountTokenAsync callback code: " + it.code + ", data is null? " + (it.data == null)
            )
            // Success passes through unchanged, while any failure from login or refresh is
            // replaced with ERROR_NOT_AUTH. The direct callback calls below bypass this wrapper.
            when (it.isSuccess) {
                true -> callback.call(it)
                else -> callback.call(ResponseEnum.ERROR_NOT_AUTH.run { AcApiResponse(code, msg) })
            }
        }
        // Status 1 with no usable cache starts login with isShowPage false, rather than reporting
        // an error.
        if (loginStatus == 1 && !response.isSuccess) {
            FidoLogger.info("AcInnerAccountClient", "getAccountTokenAsync to login")
            login(this.clientContext, false, wrapperCallBack)
        } else if (loginStatus == 2 && response.isSuccess && response.data != null) {
            // Status 2 with cached data clears the local auth data before reporting
            // ERROR_NOT_AUTH.
            FidoLogger.info("AcInnerAccountClient", "getAccountTokenAsync， ac logout, clear")
            AcRequestHelper.clearLocalData(clientContext)
            callback.call(ResponseEnum.ERROR_NOT_AUTH.run { AcApiResponse(code, msg) })
        } else if (response.isSuccess && response.data != null) {
            val data = response.data
            // Expiry times are compared with currentTimeMillis, so they are epoch milliseconds.
            // The advance values are multiplied by 1000, so they are seconds. A missing value
            // counts as 0.
            val refreshTokenExp: Long = data?.refreshTokenExp ?: 0
            // Example: refreshTokenExp 1,000,000,000 with refreshTokenRfAdv 600 gives a gap of
            // 1,000,000,000 − 600,000 = 999,400,000, the time from which login is forced.
            val refreshTokenGap: Long = refreshTokenExp - (data?.refreshTokenRfAdv ?: 0) * 1000
            val accessTokenExp: Long = data?.accessTokenExp ?: 0
            val accessTokenGap: Long = accessTokenExp - (data?.accessTokenRfAdv ?: 0) * 1000
            // A negative gap returns the cache as it is, with no refresh. For example, an expiry
            // of 0 with an advance of 60 gives 0 − 60,000.
            if (refreshTokenGap < 0 || accessTokenGap < 0) {
                FidoLogger.info("AcInnerAccountClient", "getAccountTokenAsync expTime is null, return")
                callback.call(response.toTokenResponse())
                return
            }
            // This check is reached only when both gaps are non-negative. With both expiries 0,
            // both advances must then be at most 0, and the token is refreshed instead of
            // returned.
            if (refreshTokenExp == 0L && accessTokenExp == 0L) {
                FidoLogger.info("AcInnerAccountClient", "getAccountTokenAsync refreshTokenExp=0 ,  to refresh")
                refreshTokenInternal(clientContext, false, wrapperCallBack)
                return
            }
            // The refresh-token deadline is tested before the access-token one, so once the first
            // has passed, login wins even if the access token has lapsed too. With the example
            // gap, a now of 999,500,000 logs in.
            val now = System.currentTimeMillis()
            FidoLogger.debug("AcInnerAccountClient", "now $now")
            FidoLogger.debug("AcInnerAccountClient", "refreshTokenGap $refreshTokenGap, accessTokenGap $accessTokenGap")
            if (now >= refreshTokenGap) {
                FidoLogger.info("AcInnerAccountClient", "getAccountTokenAsync rf exp, to login")
                login(this.clientContext, false, wrapperCallBack)
            } else if (now >= accessTokenGap) {
                // Only the access token is inside its advance window here, so a refresh without
                // the old-account step is enough.
                FidoLogger.info("AcInnerAccountClient", "getAccountTokenAsync ac exp, to refresh")
                refreshTokenInternal(clientContext, false, wrapperCallBack)
            } else {
                FidoLogger.info("AcInnerAccountClient", "getAccountTokenAsync callback finish")
                callback.call(response.toTokenResponse())
            }
        } else {
            // Reached when the cache is not a success or its data is null, for any login status
            // other than 1.
            FidoLogger.info("AcInnerAccountClient", "getAccountTokenAsync no cache")
            callback.call(ResponseEnum.ERROR_NOT_AUTH.run { AcApiResponse(code, msg) })
        }
    }

    /**
     * Runs synchronously and outside the dispatcher. It reads the id from stored auth and tries to
     * parse the token once when the stored id is empty.
     */
    override fun getId(): AcApiResponse<String> {

        FidoLogger.info("AcInnerAccountClient", "execute getId on " + Thread.currentThread().id + ", appId: " + appId)
        val context = this.clientContext
        val authResponse = AcRequestHelper.getLocalData(context, "AuthLocal", appId, AuthResponse::class.java)
        val response: AcApiResponse<String>
        if (authResponse != null) {
            // Parsing is attempted only when the id is missing and the token is parsable.
            // Otherwise an empty id leads straight to PARSE_ID_ERROR below.
            if (authResponse.id.isNullOrEmpty() && AcRequestHelper.isTokenParsable(authResponse)) {
                AcRequestHelper.parseAndSaveId(context, authResponse, appId)
            }
            // The id is read again from the same authResponse object, so success here needs that
            // field to be set on that object after the parse attempt.
            if (!authResponse.id.isNullOrEmpty()) {
                response = AcApiResponse(ResponseEnum.SUCCESS.code, data = authResponse.id)
            } else {
                FidoLogger.error("AcGetProfileApi", "parse token to id error. id is null!")
                response = ResponseEnum.PARSE_ID_ERROR.run { AcApiResponse(code, msg) }
            }
        } else {
            FidoLogger.error("AcGetProfileApi", "Can't get id for it didn't auth login")
            response = ResponseEnum.ERROR_NOT_AUTH.run { AcApiResponse(code, msg) }
        }
        FidoLogger.info(
            "AcInnerAccountClient",
            "getId response on " + Thread.currentThread().id + ", code: " + response.code + ", appId: " + appId
        )
        return response
    }

    /**
     * Answers from local state only, with no expiry check. Status 2 clears the stored auth data as
     * a side effect before returning false.
     */
    override fun isTokenExist(): Boolean {
        val loginStatus = LoginStatusChecker.getLoginStatus(clientContext)
        if (loginStatus == 2) {
            FidoLogger.info("AcInnerAccountClient", "isTokenExist， ac logout, clear")
            AcRequestHelper.clearLocalData(clientContext)
            return false
        }

        // Any non-null cached data counts as a token, even if its expiry times have passed.
        val data = localAuthApi().getLocalAuthResponse(clientContext, appId).data
        FidoLogger.info("AcInnerAccountClient", "isTokenExist " + (data != null))
        return data != null

    }


    /**
     * Sends an auth request over IPC. A call blocked by the frequency controller in
     * LocalAuthApi.cache either replays the local auth result or fails with
     * AUTH_CALLED_FREQUENTLY_ERROR.
     */
    override fun login(context: Context, isShowPage: Boolean, callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        val start = System.currentTimeMillis()
        val traceId = TraceHelper.getUuid2()
        // scene becomes "1" for an Activity context. It is appended to the dispatcher request name
        // and passed to AuthCallback, so Activity and non-Activity logins are submitted under
        // different names.
        var scene = "0"
        val config = AcAccountManager.getConfig(appId)
        val chain = AcChainManager.getOrCreateChain(traceId, appId)
        // Same as the refresh wrapper: it writes the end entry, finishes the chain with !isSuccess
        // as the failure flag, then forwards the result.
        val callbackWrapper = AcCallback<AcApiResponse<AcAccountToken>> {
            chain.add(
                context,
                TraceHelper.buildErrorInfo(
                    appId,
                    config?.appKey ?: "",
                    it.code,
                    it.msg
                ),
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                "AcInnerAccountClient_login_response",
                "end",
                null,
                TraceHelper.buildTokenMap(it.data).toString(),
                it.isSuccess
            )
            val netManager = AcIdNetworkManager.getInstance(this.clientContext)
            AcChainManager.finishChain(this.clientContext, netManager, traceId, !it.isSuccess)
            callback.call(it)
        }
        if (context is Activity) {
            scene = "1"
        }

        // isShowPage is stored as the extra field of the start entry, so the chain shows which
        // kind of login was asked for.
        chain.add(
            context,
            TraceHelper.buildBizInfo(appId, config?.appKey ?: ""),
            start,
            System.currentTimeMillis(),
            "AcInnerAccountClient_login",
            "start", mapOf("isShowPage" to isShowPage.toString()).toString(),
            null
        )

        requestQueue.submit(
            "REQUEST_AUTH_SIGN_IN_" + scene,
            traceId,
            callbackWrapper
        ) { innerCallback ->
            val api = localAuthApi()
            val configAppId = config?.appId ?: ""
            val appKey = config?.appKey ?: ""
            val resultCallback: (AcApiResponse<AuthResponse>) -> Unit = { res ->
                FidoLogger.info(
                    "AcInnerAccountClient",
                    "login response " + res.code + ", appId: " + appId + ", traceId: " + traceId
                )
                innerCallback.call(res.toTokenResponse())
            }
            // Built once with both strategies and kept statically, so every client in the process
            // shares it. The check key is configAppId plus _auth_api.
            val controller = LocalAuthApi.cache
                ?: AuthResultCache.Builder(context, "authApiControl")
                    .addStrategy("STRATEGY_SUCCESS")
                    .addStrategy("STRATEGY_ERROR")
                    .build().apply { LocalAuthApi.cache = this }
            val interruptedBy = controller.check(configAppId + "_auth_api")
            if (interruptedBy == null) {
                val requestStart = System.currentTimeMillis()
                // The foreground state is read at request time. It is sent in the request JSON and
                // also written into the chain entry below, next to isShowPage.
                val isForeground = AppStateMonitor.getInstance().isForeground()
                val requestJson =
                    Gson().toJson(AuthRequestBean(configAppId, appKey, isForeground, isShowPage, null, null))
                // The request carries the JSON payload and the trace id. The app id and key are
                // sent again in the basic-info bean.
                val request = IpcRequest()
                request.type = -1001
                request.data = requestJson
                request.traceId = traceId
                FidoLogger.info(
                    "AcAuthApi",
                    "request by isShowPage: " + isShowPage + ", isForeground: " + isForeground + ", traceId: " + traceId
                )
                AcChainManager.addToChain(
                    traceId,
                    context,
                    TraceHelper.buildBizInfo(configAppId, appKey),
                    requestStart,
                    System.currentTimeMillis(),
                    "AcAuthApi_request",
                    null,
                    mapOf("isShowPage" to isShowPage, "isForeground" to isForeground).toString(),
                    null
                )
                val bean = AcEnvUtil.getBasicInfo(context)
                bean.bizAppId = configAppId
                bean.bizAppKey = appKey
                // AuthCallback receives the controller and scene along with the trace data, and
                // reports through resultCallback, which converts the result to token form.
                val authCallback = AuthCallback(traceId, context, configAppId, scene, controller, resultCallback)
                AcRequestHelper.request(
                    true, context, request, bean, AuthResponse::class.java, traceId, true, authCallback
                )
            } else {
                FidoLogger.error("AcAuthApi", "request freq, interrupted by " + interruptedBy + " , traceId: " + traceId)
                // If the success strategy blocks the call, whatever getLocalAuthResponse returns is
                // passed on, whether it is a success or a failure.
                if (interruptedBy == "STRATEGY_SUCCESS") {
                    resultCallback(api.getLocalAuthResponse(context, configAppId))
                } else {
                    resultCallback(ResponseEnum.AUTH_CALLED_FREQUENTLY_ERROR.run { AcApiResponse(code, msg) })
                }
            }
        }
    }

    /**
     * The public refresh also refreshes the old account's token, whereas the refreshes started
     * from getAccountTokenAsync pass false.
     */
    override fun refreshToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        this.refreshTokenInternal(this.clientContext, true, callback)
    }
}
