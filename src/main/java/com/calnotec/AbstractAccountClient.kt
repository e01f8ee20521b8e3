/*
 * Supplies shared behaviour for account clients built on a Context. switchEnv pushes one
 * environment choice into three places in turn: the AcIdNetworkManager default, an optional
 * AccountEnvSwitch class reached by reflection, and a rebuilt AccountAgentClient config.
 * getH5Token and getSdkToken both hand off to OldAccountClient. The class stays abstract, so the
 * other IAcAccountClient methods come from subclasses.
 */
package com.calnotec

import android.content.Context

import com.platform.account.net.utils.AppPackages
import com.platform.account.net.utils.BrandConfig
import com.platform.account.net.utils.DeviceUtils
import com.platform.account.net.utils.PackageUtils
import com.heytap.usercenter.accountsdk.AccountAgentClient
import com.heytap.usercenter.accountsdk.AccountSDKConfig
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import app.util.FidoLogger

abstract class AbstractAccountClient(var mContext: Context): IAcAccountClient {

    /**
     * Uses the runtime class's simple name, so logs carry the concrete subclass name rather than
     * this base class.
     */
    val tag = javaClass.simpleName

    /**
     * Makes a new instance through the no-argument constructor on every call; any Throwable, such
     * as a missing class or method, is logged and dropped, so environment switching goes on
     * without it.
     */
    fun reflectSetEnv(env: Int, flag: Boolean?) {
        // Switch the environment through AccountEnvSwitch via reflection, if it is present
        try {
            val clz = Class.forName("com.platform.usercenter.env.AccountEnvSwitch")
            val setEnvMethod = clz.getMethod("setEnv", Int::class.java, Boolean::class.java)
            setEnvMethod.invoke(clz.newInstance(), env, flag)
        } catch (e: Throwable) {
            FidoLogger.error(tag, "find AccountEnvSwitch error! $e")
        }
    }

    override fun switchEnv(env: Int, isOverseaOp: Boolean?): Boolean{
        FidoLogger.info(tag, "switchEnv to $env , $isOverseaOp")
        // A null isOverseaOp means derive it. It is true only on an overseas OnePlus device
        // with an account package version code of 82800 or higher.
        if (isOverseaOp == null) {
            var isOpOverSea = false
            if(DeviceUtils.isOverseaRegion(mContext)){
                if(BrandConfig.isOnePlus){
                    val opVer = PackageUtils.getVersionCode(mContext, AppPackages.getAccountPackageName())
                    if (opVer >= 82800) {
                        isOpOverSea = true
                    }
                }
            }
            FidoLogger.info(tag, "set isOverseaOp $isOpOverSea")
            AcIdNetworkManager.getInstance(mContext).setDefaultEnv(isOpOverSea)
            reflectSetEnv(env, isOpOverSea)
        } else{
            AcIdNetworkManager.getInstance(mContext).setDefaultEnv(isOverseaOp)
            reflectSetEnv(env, isOverseaOp)
        }

        // Maps the numeric env to an SDK environment: for example 2 gives ENV_TEST_3, while 0, 5
        // or any other unlisted value falls back to ENV_RELEASE.
        val sdkEnv = when(env){
            3 -> AccountSDKConfig.ENV.ENV_DEV
            4 -> AccountSDKConfig.ENV.ENV_PRE
            1 -> AccountSDKConfig.ENV.ENV_TEST_1
            2 -> AccountSDKConfig.ENV.ENV_TEST_3
            else -> AccountSDKConfig.ENV.ENV_RELEASE
        }
        val accountSDKConfig =
                AccountAgentClient.get().config
        // The SDK is re-initialised only when it already holds a config; with none, only the
        // network manager and the reflective switch see the change.
        if (accountSDKConfig != null) {
            FidoLogger.info("AcOldAccountClient", "switchEnv to $sdkEnv, isOpOverSea: $isOverseaOp")
            val config =
                    accountSDKConfig.newBuilder()
                            .env(sdkEnv)
                            .setOverseaOp(isOverseaOp)
                            .create()
            AccountAgentClient.get().init(config)
        }

        // Returns false on every path, whatever the steps above did.
        return false
    }

    //提供OlD 账号的能力
    override fun getH5Token(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        FidoLogger.info(tag, "getH5Token")
        // Both token methods share this one OldAccountClient call, so they deliver the same token
        // response.
        OldAccountClient.getInstance(mContext).getAccountTokenAsync(callback)
    }

    override fun getSdkToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        FidoLogger.info(tag, "getSdkToken")
        OldAccountClient.getInstance(mContext).getAccountTokenAsync(callback)
    }


}
