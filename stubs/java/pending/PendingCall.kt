// Stand-in for the account SDK's record of a call waiting on the account app's binder (vendor SDK,
// not on Maven).
package pending

import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse

class PendingCall(val traceId: String, val callback: AcCallback<AcApiResponse<Any?>>)
