// Stand-in for the account SDK's one-shot result holder (vendor SDK, not on Maven): the first
// submitted value is kept and wakes the waiting thread.
package submitter

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class TokenSubmitter {
    private val latch = CountDownLatch(1)

    @Volatile
    private var result: Any? = null

    @Synchronized
    fun submit(value: Any?) {
        if (latch.count > 0) {
            result = value
            latch.countDown()
        }
    }

    fun await(timeoutMs: Long): Any? = if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) result else null
}
