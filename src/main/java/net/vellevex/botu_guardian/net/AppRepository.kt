/*
 * Builds a RetrofitClient from the library builder with per-phase timeouts of 30. It then derives
 * an OkHttp client capped at 4500 ms per whole call and rebinds Retrofit to it, so api uses the
 * cap.
 */
package net.vellevex.botu_guardian.net

import android.content.Context
import com.quatato.lib_net.net.RetrofitClient
import com.quatato.lib_net.net.SSLUtils
import java.time.Duration

class AppRepository(
    context: Context,
    baseUrl: String
) {
    private val instance: RetrofitClient
    var api: APIRemoteData

    init {
        // Retrofit requires a base URL that ends in '/'.
        val url: String = "$baseUrl/"
        val client = RetrofitClient.builder(
             url,
             context,
             null,
             sslParams = SSLUtils.getSslSocketFactory(),
             connectTimeout = 30,
             readTimeout = 30,
             writeTimeout = 30
        )
        val okHttpClient = client.okHttpClient.newBuilder()
            .callTimeout(Duration.ofMillis(4500)).build()
        val retrofit = client.retrofit.newBuilder()
            .client(okHttpClient).build()
        instance = RetrofitClient(okHttpClient, retrofit)
        api = instance.create(APIRemoteData::class.java)
    }



}
