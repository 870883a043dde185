/*
 * Assembles an OkHttpClient and a Retrofit instance from one set of options and pairs them in a
 * RetrofitClient, whose create turns service interfaces into proxies. builder configures and
 * builds OkHttp first, then hands that client to Retrofit. As a result, every service made through
 * create shares the same cookies, interceptors, TLS settings, cache and connection pool.
 */
package com.quatato.lib_net.net

import android.content.Context

import com.quatato.lib_net.net.cookie.CookieJarImpl
import com.quatato.lib_net.net.cookie.PersistentCookieStore

import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient (
    var okHttpClient: OkHttpClient,
    var retrofit: Retrofit
){
    fun <T> create(service: Class<T>): T {
        return retrofit.create(service)
    }
    companion object {
        /**
         * @param retryOnConnectionFailure 出现错误时候是否重连
         * @param readTimeout Read操作超时时间
         * @param writeTimeout 写操作 超时时间
         * @param connectTimeout 连接超时时间
         * @param cache 是否开启缓存
         */
        fun builder(
            baseUrl: String,
            context: Context,
            cookieJar: CookieJar? = CookieJarImpl(PersistentCookieStore(context)),
            interceptorList: List<Interceptor>?=null,
            sslParams: SSLUtils.SSLParams?=null,
            connectTimeout: Long = 60,
            writeTimeout: Long = 60,
            readTimeout: Long = 60,
            retryOnConnectionFailure: Boolean = true,
            cache: Cache? = null,
            /**
             * 底下可以将Gson替换为其他的
             */
            converterFactoryList: List<Converter.Factory> = arrayListOf(GsonConverterFactory.create()),
        ): RetrofitClient {
            // All three timeouts are in seconds and default to 60 each; the pool keeps at most 8
            // idle connections, each alive for 20 seconds.
            val okHttpBuilder = OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .retryOnConnectionFailure(retryOnConnectionFailure)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(8, 20, TimeUnit.SECONDS))
            // By default, cookies persist through a PersistentCookieStore; passing null leaves
            // OkHttp's default jar, which keeps no cookies.
            cookieJar?.also {
                okHttpBuilder.cookieJar(it)
            }
            // These are added as application interceptors and run in list order.
            interceptorList?.forEach {
                okHttpBuilder.addInterceptor(it)
            }
            sslParams?.also {
                okHttpBuilder.sslSocketFactory(it.getSSLSocketFactory(), sslParams.trustManager)
            }
            cache?.also {
                okHttpBuilder.cache(it)
            }
            val okHttpClient = okHttpBuilder.build()

            val retrofitBuilder = Retrofit.Builder()
                .baseUrl(baseUrl)
            // Retrofit tries converter factories in the order they were added, so the first
            // factory able to handle a type wins.
            converterFactoryList.forEach {
                retrofitBuilder.addConverterFactory(it)
            }
            // Setting the client before build makes every service use the configured OkHttp client
            // instead of a default one.
            val retrofit = retrofitBuilder
                .client(okHttpClient)
                .build()

            return RetrofitClient(okHttpClient, retrofit)
        }
    }
}
