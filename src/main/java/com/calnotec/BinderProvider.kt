/*
 * Holds process-wide state for the account service binder and caches whether its content provider
 * exists and which package owns it. That state stays until reset is called. Pending calls are kept
 * in a list; when the binder dies, the shared DeathRecipient resets the state and answers each
 * pending call with REMOTE_SERVICE_DEAD, then clears the list.
 */
package com.calnotec

import android.content.Context
import android.os.IBinder
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.IAmsBinder
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.account.ams.trace.AcChainManager
import app.util.FidoLogger
import pending.PendingCall

object BinderProvider {
    private var binder: IAmsBinder? = null
    /**
     * Null means not resolved yet; reset sets it back to null so the next query resolves again.
     */
    private var providerExists: Boolean? = null
    private var providerPackage: String? = null
    private var deathRecipient: IBinder.DeathRecipient? = null
    private val callbacks = ArrayList<PendingCall>()

    @JvmStatic
    fun getProviderPackage(context: Context): String? {
        return if (isProviderExist(context)) BinderProvider.providerPackage else null
    }

    fun getDeathRecipient(context: Context): IBinder.DeathRecipient {
        if (deathRecipient == null) {
            // Created once and reused, so the context of the first call is the one used for every
            // later death notification.
            deathRecipient = IBinder.DeathRecipient {
                onBinderDied(context)
            }
        }
        return deathRecipient!!
    }

    fun isProviderExist(context: Context): Boolean {
        if (BinderProvider.providerExists == null) {
            val start = System.currentTimeMillis()
            // Resolved only on the first call after a reset; the result and the time taken are
            // logged.
            val providerInfo = context.packageManager.resolveContentProvider(
                "com.platform.usercenter.account.ams.provider", 0
            )
            providerPackage = providerInfo?.packageName
            val exist = providerInfo != null
            FidoLogger.info(
                "BinderProvider", "isProviderExist " + exist + ", cost: "
                        + (System.currentTimeMillis() - start) + ", pkg: " + providerPackage
            )
            BinderProvider.providerExists = exist
        }
        return BinderProvider.providerExists == true
    }

    private fun onBinderDied(context: Context) {
        FidoLogger.error("BinderProvider", "Binder is dead! callback size: " + callbacks.size)
        // Resetting before answering the callbacks means any provider query made from a callback
        // resolves afresh.
        reset()
        val restoreTime = System.currentTimeMillis()
        // Each pending call gets one trace entry and one REMOTE_SERVICE_DEAD response; clearing
        // afterwards stops a later death from answering it again.
        for (pendingCall in callbacks) {
            AcChainManager.addToChain(
                pendingCall.traceId, context,
                LinkedHashMap<String, Any>(), restoreTime,
                System.currentTimeMillis(), "AcBinderProvider_binder_depth", null, null, null
            )
            val deadResponse = ResponseEnum.REMOTE_SERVICE_DEAD.let {
                AcApiResponse<Any?>(it.b(), it.c())
            }
            pendingCall.callback.call(deadResponse)
        }
        callbacks.clear()
    }

    /**
     * Leaves the pending calls and the death recipient in place.
     */
    fun reset() {
        binder = null
        providerExists = null
        providerPackage = null
    }
}
