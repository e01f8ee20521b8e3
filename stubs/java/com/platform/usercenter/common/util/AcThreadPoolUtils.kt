// Stand-in for the account SDK's thread helper (vendor SDK, not on Maven): a shared pool for
// background work, the main-thread test, and a bounded wait for an asynchronous answer.
package com.platform.usercenter.common.util

import android.os.Looper
import submitter.TokenSubmitter
import java.util.concurrent.Executors

object AcThreadPoolUtils {
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "AcThreadPool").apply { isDaemon = true } }

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun execute(task: () -> Unit) {
        pool.execute(task)
    }

    /** Starts [action] and waits up to [timeoutMs] for it to submit a result; null on timeout. */
    @Suppress("UNCHECKED_CAST")
    fun <T> awaitResult(timeoutMs: Long, action: (TokenSubmitter) -> Unit): T? {
        val submitter = TokenSubmitter()
        action(submitter)
        return submitter.await(timeoutMs) as T?
    }
}
