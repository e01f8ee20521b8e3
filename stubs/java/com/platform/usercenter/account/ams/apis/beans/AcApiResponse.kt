// Stand-in for the account SDK's reply envelope (vendor SDK, not on Maven). Kotlin, since the SDK's
// Kotlin callers pass `data =` by name: a result code, its message and the data of a success.
package com.platform.usercenter.account.ams.apis.beans

import com.platform.usercenter.account.ams.ipc.ResponseEnum

class AcApiResponse<T> @JvmOverloads constructor(
    val code: Int,
    val msg: String? = null,
    val data: T? = null
) {
    val isSuccess: Boolean
        get() = code == ResponseEnum.SUCCESS.code
}
