// Stand-in for the account SDK's request queue (vendor SDK, not on Maven). Requests of one name that
// arrive while the first is running share its answer; each action runs on the queue's thread and
// answers once. The timeout is what blocking callers wait for an answer.
package dispatch

import com.platform.usercenter.account.ams.apis.AcCallback
import app.util.FidoLogger
import java.util.concurrent.Executors

class RequestDispatcher(private val tag: String, private val appId: String) {
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, tag).apply { isDaemon = true } }
    private val running = HashMap<String, MutableList<AcCallback<Any?>>>()

    @Volatile
    private var timeout: Long = 0

    fun setTimeout(timeout: Long) {
        this.timeout = timeout
    }

    fun getTimeout(): Long = timeout

    /** Runs [action] for [name]; its answer goes to [callback] and to requests of that name that joined. */
    fun <T> submit(name: String, traceId: String, callback: AcCallback<T>, action: (AcCallback<T>) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        dispatch(name, traceId, callback) { inner -> action(inner as AcCallback<T>) }
    }

    /** As [submit], for actions that answer untyped. */
    @Suppress("UNCHECKED_CAST")
    fun <T> dispatch(name: String, traceId: String, callback: AcCallback<T>, action: (AcCallback<Any>) -> Unit) {
        synchronized(running) {
            val waiting = running[name]
            if (waiting != null) {
                FidoLogger.info(tag, "$name joins the running request, appId: $appId, traceId: $traceId")
                waiting.add(callback as AcCallback<Any?>)
                return
            }
            running[name] = mutableListOf(callback as AcCallback<Any?>)
        }
        executor.execute {
            val answered = java.util.concurrent.atomic.AtomicBoolean(false)
            val finish = AcCallback<Any> { result ->
                if (answered.compareAndSet(false, true)) {
                    val callbacks = synchronized(running) { running.remove(name) } ?: emptyList()
                    callbacks.forEach { it.call(result) }
                }
            }
            try {
                action(finish)
            } catch (e: RuntimeException) {
                FidoLogger.error(tag, "$name failed: $e, traceId: $traceId")
                synchronized(running) { running.remove(name) }
                throw e
            }
        }
    }
}
