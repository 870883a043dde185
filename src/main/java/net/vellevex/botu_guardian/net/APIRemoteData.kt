/*
 * Retrofit declaration of the POST endpoint that checks an incoming call, returning a wrapped
 * result bean.
 */
package net.vellevex.botu_guardian.net

import net.vellevex.botu_guardian.call.FraudIncomingCallCheckResultBean
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

interface APIRemoteData {

    /**
     * 检查诈骗电话
     */
    @POST(value = "fraudulent_call/check")
    suspend fun checkFraudIncomingCall(@Body requestBody: RequestBody):ProjectBaseResponse<FraudIncomingCallCheckResultBean>
}
