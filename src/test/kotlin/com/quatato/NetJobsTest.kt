/*
 * Runs the network layer against a local MockWebServer. The tests cover client options and
 * interceptor order, cookies that outlive a client, the repository's endpoint and timeout, how
 * exceptions map to codes and messages, apiCall's handling of errors and 401, and the JSON and
 * file body helpers.
 */
package com.quatato

import android.content.Context
import com.google.gson.JsonParseException
import com.quatato.lib_net.extend.createJsonBody
import com.quatato.lib_net.extend.createJsonBodyForObject
import com.quatato.lib_net.extend.createMultipartBodyPartForFile
import com.quatato.lib_net.net.RetrofitClient
import com.quatato.lib_net.net.RetrofitException
import com.quatato.lib_net.net.SSLUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import net.vellevex.botu_guardian.net.AppRepository
import net.vellevex.botu_guardian.net.ProjectBaseResponse
import net.vellevex.botu_guardian.net.apiCall
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException

@RunWith(RobolectricTestRunner::class)
class NetJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    private fun get(client: RetrofitClient, path: String) =
        client.okHttpClient.newCall(Request.Builder().url(server.url(path)).build()).execute().close()

    @Test
    fun builderMakesTheClientAskedFor() {
        val order = ArrayList<String>()
        // Each interceptor records its name and passes the request on unchanged, so the list shows
        // the order they ran in.
        val first = Interceptor { order += "first"; it.proceed(it.request()) }
        val second = Interceptor { order += "second"; it.proceed(it.request()) }
        val cache = Cache(File(context.cacheDir, "http"), 1024 * 1024)
        val gson = GsonConverterFactory.create()
        val ssl = SSLUtils.getSslSocketFactory()
        val client = RetrofitClient.builder(
            server.url("/").toString(), context, interceptorList = listOf(first, second), sslParams = ssl,
            connectTimeout = 5, writeTimeout = 6, readTimeout = 7, cache = cache, converterFactoryList = listOf(gson)
        )
        with(client.okHttpClient) {
            // Timeouts are given in seconds: 5, 6 and 7 become 5000, 6000 and 7000 ms.
            assertEquals(listOf(5_000, 6_000, 7_000), listOf(connectTimeoutMillis(), writeTimeoutMillis(), readTimeoutMillis()))
            // assertSame checks that the exact cache and socket factory passed in are used, not
            // copies.
            assertSame(cache, cache())
            assertSame(ssl.getSSLSocketFactory(), sslSocketFactory())
        }
        // Retrofit adds built-in converters of its own, so this checks membership, not the whole
        // list.
        assertTrue(gson in client.retrofit.converterFactories())
        server.enqueue(MockResponse())
        get(client, "/")
        // Interceptors run in the order they were listed.
        assertEquals(listOf("first", "second"), order)
    }

    @Test
    fun theDefaultCookieJarKeepsCookiesForLaterClients() {
        // Sets two cookies, one lasting an hour and one lasting one second; three responses are
        // queued for the three requests that follow.
        server.enqueue(MockResponse().addHeader("Set-Cookie", "session=abc; Max-Age=3600").addHeader("Set-Cookie", "old=x; Max-Age=1"))
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        get(RetrofitClient.builder(server.url("/").toString(), context), "/login")
        // Takes /login off the recorded requests, so the next takeRequest returns /next.
        server.takeRequest()
        get(RetrofitClient.builder(server.url("/").toString(), context), "/next")
        // The Cookie header's order is not fixed, so the names are compared as a set.
        assertEquals(setOf("session=abc", "old=x"), server.takeRequest().getHeader("Cookie").split("; ").toSet())
        // Waits past old's one-second Max-Age, so only session is still live and sent.
        Thread.sleep(1100)
        get(RetrofitClient.builder(server.url("/").toString(), context), "/later")
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun appRepositoryPostsTheCheckAndGivesUpAfter4500ms() {
        server.enqueue(MockResponse().setBody("""{"code":1,"msg":"ok","data":{"isCall":true,"isIntercept":false,"callTag":"Fraud"}}"""))
        val api = AppRepository(context, server.url("/api").toString()).api
        val response = runBlocking { api.checkFraudIncomingCall(createJsonBody("""{"callPhone":"1"}""")) }
        assertEquals("Fraud", response.data!!.callTag)
        // The endpoint's relative path is resolved under the /api base.
        assertEquals("/api/fraudulent_call/check", server.takeRequest().path)

        // The server accepts the connection but never answers, so the call can only end by timing
        // out.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val start = System.nanoTime()
        try {
            runBlocking { api.checkFraudIncomingCall(createJsonBody("{}")) }
            fail()
        } catch (e: InterruptedIOException) {
            // SocketTimeoutException extends InterruptedIOException, so this catch covers both a
            // read timeout and a whole-call timeout. The window starts at 4500 ms and allows slack
            // above it.
            assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) in 4_500..9_000)
        }
    }

    @Test
    fun failuresMapToTheirCodeAndMessage() {
        val http401 = HttpException(Response.error<Any>(401, ResponseBody.create(null, "")))
        val http418 = HttpException(Response.error<Any>(418, ResponseBody.create(null, "")))
        // HTTP 401 gets its own message, and any other status shares one. UnknownHostException and
        // the other network exceptions are IOExceptions, but each maps to its own code, so only
        // leftovers reach IO_EXCEPTION. Anything else becomes UNKNOWN.
        val cases = listOf(
            http401 to (RetrofitException.HTTP_ERROR to "登录过期"),
            http418 to (RetrofitException.HTTP_ERROR to "网络错误"),
            JsonParseException("x") to (RetrofitException.PARSE_ERROR to "解析错误"),
            JSONException("x") to (RetrofitException.PARSE_ERROR to "解析错误"),
            ConnectException() to (RetrofitException.NETWORK_ERROR to "连接失败"),
            SSLHandshakeException("x") to (RetrofitException.SSL_ERROR to "证书验证失败"),
            SocketTimeoutException() to (RetrofitException.TIMEOUT_ERROR to "连接超时"),
            ConnectTimeoutException() to (RetrofitException.TIMEOUT_ERROR to "连接超时"),
            UnknownHostException() to (RetrofitException.UNKNOWN_HOST to "主机地址未知"),
            IOException() to (RetrofitException.IO_EXCEPTION to "网络异常"),
            IllegalStateException() to (RetrofitException.UNKNOWN to "未知错误"),
        )
        for ((error, expected) in cases) {
            val mapped = RetrofitException.build(error)
            // Uses the exception's toString as the failure message, so a failing case can be
            // named.
            assertEquals(error.toString(), expected, mapped.code to mapped.message)
            // The original exception is kept as the cause.
            assertSame(error, mapped.cause)
        }
    }

    @Test
    fun apiCallTurnsErrorsIntoFailedResponsesAndCancelsOn401() = runBlocking {
        val ok = ProjectBaseResponse(1, "ok", "data")
        // A successful response passes through as the very same object.
        assertSame(ok, apiCall { ok })
        val failed = apiCall<String> { throw UnknownHostException() }
        // The thrown exception becomes a response with that code and message, compared with
        // equals.
        assertEquals(ProjectBaseResponse<String>(RetrofitException.UNKNOWN_HOST, "主机地址未知"), failed)
        try {
            // A response whose code is 401 is turned into a cancellation instead of being
            // returned.
            apiCall { ProjectBaseResponse(401, "expired", "data") }
            fail()
        } catch (expected: CancellationException) {
        }
    }

    @Test
    fun requestBodiesCarryJsonAndFiles() {
        // The null deviceId is left out of the JSON, as the next assertion shows.
        val json = createJsonBodyForObject(mapOf("callPhone" to "1", "deviceId" to null))
        assertEquals(MediaType.parse("application/json; charset=utf-8"), json.contentType())
        assertEquals("""{"callPhone":"1"}""", Buffer().also { json.writeTo(it) }.readUtf8())

        val file = File(context.cacheDir, "report.txt").apply { writeText("hello") }
        val part = createMultipartBodyPartForFile(file)
        // The form field is named file, and the part's filename is taken from the file's name.
        assertEquals("form-data; name=\"file\"; filename=\"report.txt\"", part.headers()!!.get("Content-Disposition"))
        assertEquals("hello", Buffer().also { part.body().writeTo(it) }.readUtf8())
    }
}
