// Stand-in for the account SDK's trace upload API (vendor SDK, not on Maven); the path is our own.
package traceapi

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface TraceRetrofitApi {
    @FormUrlEncoded
    @POST("api/trace/upload")
    fun uploadChains(
        @Header("X-TIME") time: Long, @Header("X-DAY") dayCode: String, @Header("X-PKG") pkg: String,
        @Header("X-TOKEN") token: String, @Field("chains") chains: List<String>
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("api/trace/upload-open")
    fun uploadChainsOpen(
        @Header("X-TIME") time: Long, @Header("X-DAY") dayCode: String, @Header("X-PKG") pkg: String,
        @Header("X-TOKEN") token: String, @Field("chains") chains: List<String>
    ): Call<ResponseBody>
}
