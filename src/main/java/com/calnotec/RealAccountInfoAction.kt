/*
 * Fetches the signed-in account's profile for REQUEST_GET_USER_INFO and converts it to an
 * AcAccountInfo. RealAccountInfoAction is the dispatched action: it checks login state, then asks
 * the SDK for the sign-in account with a RealAccountInfoCallback. Each onReqFinish on that
 * callback sends one response through the inner callback, chosen by whether the SDK data is null,
 * not signed in, or signed in.
 */
package com.calnotec

import com.heytap.usercenter.accountsdk.AccountAgent
import com.heytap.usercenter.accountsdk.http.AccountNameTask
import com.heytap.usercenter.accountsdk.model.BasicUserInfo
import com.heytap.usercenter.accountsdk.model.SignInAccount
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import app.util.FidoLogger

internal class RealAccountInfoAction(
    private val client: OldAccountClient?,
    private val traceId: String
) :
    (AcCallback<Any>) -> Unit {
    /**
     * client is dereferenced with !!, so it has to be non-null. A signed-out user gets
     * ERROR_NOT_AUTH and the SDK is not queried.
     */
    override fun invoke(innerCallback: AcCallback<Any>) {
        val isLogin =
            AccountAgent.isLogin(client!!.mContext, "")
        FidoLogger.info("AcOldAccountClient", "realGetAccountInfo, isLogin? " + isLogin + "，traceId: " + traceId)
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
        AccountAgent.getSignInAccount(
            client.mContext,
            "",
            RealAccountInfoAction.RealAccountInfoCallback(
                traceId,
                innerCallback
            )
        )
    }

    internal class RealAccountInfoCallback(
        private val traceId: String,
        private val callback: AcCallback<Any>
    ) :
        AccountNameTask.onReqAccountCallback {
        /**
         * Loading and start events only log, and the response comes solely from onReqFinish.
         */
        override fun onReqLoading() {
            FidoLogger.info("AcOldAccountClient", "realGetAccountInfo loading..traceId: $traceId")
        }

        override fun onReqStart() {
            FidoLogger.info("AcOldAccountClient", "realGetAccountInfo start..traceId: $traceId")
        }

        override fun onReqFinish(data: Any?) {
            // The SDK passes an untyped result, which is cast to a nullable SignInAccount. The
            // whole object goes only to the debug log, and the info log records just whether it is
            // null.
            val signInAccount = data as SignInAccount?
            FidoLogger.debug("AcOldAccountClient", "request realGetAccountInfo finish, data: $signInAccount，traceId: $traceId")
            FidoLogger.info(
                "AcOldAccountClient",
                "request realGetAccountInfo finish, data is null? " + (signInAccount == null) + "，traceId: " + traceId
            )
            // No account object at all is reported as REMOTE_DATA_NULL with no data.
            if (signInAccount == null) {
                val responseEnum = ResponseEnum.REMOTE_DATA_NULL
                callback.call(
                    AcApiResponse<Any>(
                        responseEnum.code,
                        responseEnum.msg,
                        null
                    )
                )
                return
            }
            // The SDK can return an account object that is not signed in. Its resultCode is
            // translated by ResultCodeMapper, and a null resultMsg becomes "".
            if (!signInAccount.isLogin) {
                val accountCode: Int = ResultCodeMapper.mapCode(
                    signInAccount.resultCode
                )
                val message: String =
                    if (signInAccount.resultMsg != null) signInAccount.resultMsg else ""
                FidoLogger.error(
                    "AcOldAccountClient",
                    "request realGetAccountInfo fail, code: " + accountCode + ", msg: " + message + "，traceId: " + traceId
                )
                callback.call(
                    AcApiResponse<Any>(
                        accountCode,
                        message,
                        null
                    )
                )
                return
            }
            FidoLogger.info("AcOldAccountClient", "realGetAccountInfo success，traceId: $traceId")
            val userInfo: BasicUserInfo? = signInAccount.userInfo
            // The four constructor strings fall back to "" when userInfo or the field is null, so
            // a signed-in account without userInfo still succeeds with empty fields.
            val accountInfo =
                AcAccountInfo(
                    userInfo?.avatarUrl ?: "", userInfo?.userName ?: "",
                    userInfo?.accountName ?: "",
                    userInfo?.ssoid ?: ""
                )
            // The remaining setters receive null whenever userInfo is null.
            accountInfo.setSex(userInfo?.gender)
            accountInfo.setClassifyByAge(userInfo?.classifyByAge)
            accountInfo.setStatus(userInfo?.status)
            accountInfo.setMaskedMobile(userInfo?.boundPhone)
            accountInfo.setMaskedEmail(userInfo?.boundEmail)
            accountInfo.setCountry(userInfo?.country)
            // This is true only when userNameNeedModify is exactly false. False gives true, while
            // true or null gives false.
            accountInfo.setNameHasModified(userInfo?.userNameNeedModify == false)
            accountInfo.setRegisterTime(if (userInfo != null) userInfo.registerTime else null)
            // Only this branch returns SUCCESS, with the built accountInfo as data.
            val responseEnum = ResponseEnum.SUCCESS
            callback.call(
                AcApiResponse(
                    responseEnum.code,
                    responseEnum.msg,
                    accountInfo
                )
            )
        }
    }
}
