// Stand-in for the account SDK's trace store interface (vendor SDK, not on Maven): upload
// bookkeeping and chains kept until upload.
package tracestorage

import com.platform.usercenter.account.ams.trace.Chain

interface TraceStorage {
    fun saveTraceConfig(key: String, value: Long)
    fun getTraceConfig(key: String, defaultValue: Long): Long
    fun removeTraceConfig(key: String)
    fun saveTraceChain(chain: Chain)
    fun removeTraceChain(traceId: String)
    fun getTraceChainAll(): MutableList<Chain>?
    fun clearTraceChain()
}
