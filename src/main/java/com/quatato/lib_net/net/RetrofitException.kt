/*
 * Wraps any failure as an exception carrying a numeric category code and a short Chinese message,
 * keeping the original throwable as the cause. build picks the category from the throwable's
 * runtime type. The HTTP status constants are used only to choose the message for an
 * HttpException; they are never stored as the code.
 */
package com.quatato.lib_net.net

import android.net.ParseException

import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException

import javax.net.ssl.SSLException

import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONException

import retrofit2.HttpException

/**
 * message is a var so that build can fill it in after construction; build always passes one of the
 * category constants as code.
 */
class RetrofitException(
    val code: Int,
    override var message: String?=null,
    override val cause: Throwable?=null,
) : Exception(message, cause) {
    /**
     * The category codes chain up from UNKNOWN = 10000: parse 10001, network 10002, HTTP 10003,
     * SSL 10005, timeout 10006, unknown host 10007 and IO 10008. Value 10004 is skipped because
     * SSL_ERROR adds 2.
     */
    companion object {
        /**
         * Http请求错误
         */
        const val BAD_REQUEST = 400
        const val UNAUTHORIZED = 401
        const val FORBIDDEN = 403
        const val NOT_FOUND = 404
        const val REQUEST_TIMEOUT = 408
        const val REQUEST_ENTITY_TOO_LARGE = 413
        const val INTERNAL_SERVER_ERROR = 500
        const val SERVICE_UNAVAILABLE = 503
        /**
         * 未知错误
         */
        const val UNKNOWN: Int = 10000
        /**
         * 解析错误
         */
        const val PARSE_ERROR: Int = UNKNOWN +1
        /**
         * 网络错误
         */
        const val NETWORK_ERROR: Int = PARSE_ERROR + 1
        /**
         * Http协议错误
         */
        const val HTTP_ERROR: Int = NETWORK_ERROR + 1
        /**
         * 证书验证错误
         */
        const val SSL_ERROR: Int = HTTP_ERROR + 2
        /**
         * 连接超时
         */
        const val TIMEOUT_ERROR: Int = SSL_ERROR + 1
        /**
         * 未知host址
         */
        const val UNKNOWN_HOST: Int = TIMEOUT_ERROR + 1
        /**
         * IOException
         */
        const val IO_EXCEPTION: Int = UNKNOWN_HOST + 1


        /**
         * 根据异常返回异常错误信息对象
         * @param e Throwable
         * @return RetrofitException
         */
        fun build(e: Throwable): RetrofitException {
            // Branch order matters: every specific exception matched below the HTTP branch, except
            // JSONException and ParseException, is an IOException subclass. They must stay ahead
            // of the IOException branch, or all of them would become IO_EXCEPTION.
            return when (e) {
                is HttpException -> {
                    // The code is HTTP_ERROR (10003) for every status. For example, a 401 yields
                    // 10003 with the login-expired message, and an unlisted status such as 502
                    // falls back to the generic network-error text.
                    val exception = RetrofitException(HTTP_ERROR, cause = e)
                    exception.message = when (e.code()) {
                        BAD_REQUEST -> "数据请求错误"
                        UNAUTHORIZED -> "登录过期"
                        FORBIDDEN -> "请求被拒绝"
                        NOT_FOUND -> "资源不存在"
                        REQUEST_TIMEOUT -> "服务器执行超时"
                        REQUEST_ENTITY_TOO_LARGE -> "上传文件过大,请分开多次上传"
                        INTERNAL_SERVER_ERROR -> "服务器内部错误"
                        SERVICE_UNAVAILABLE -> "服务器不可用"
                        else -> {
                            "网络错误"
                        }
                    }
                    exception
                }
                is JsonParseException,
                is JSONException,
                is ParseException,
                is MalformedJsonException,
                -> {
                    RetrofitException(PARSE_ERROR, "解析错误", cause = e)
                }
                is ConnectException,
                is UnknownServiceException,
                -> {
                    RetrofitException(NETWORK_ERROR, "连接失败", cause = e)
                }
                is SSLException -> {
                    RetrofitException(SSL_ERROR, "证书验证失败", cause = e)
                }
                is ConnectTimeoutException, is SocketTimeoutException -> {
                    // Connect timeouts and socket timeouts both map to TIMEOUT_ERROR (10006).
                    RetrofitException(TIMEOUT_ERROR, "连接超时", cause = e)
                }
                is UnknownHostException -> {
                    RetrofitException(UNKNOWN_HOST, "主机地址未知", cause = e)
                }
                is IOException -> {
                    RetrofitException(IO_EXCEPTION, "网络异常", cause = e)
                }
                else -> {
                    // Any non-IO failure, including runtime errors, becomes UNKNOWN (10000).
                    RetrofitException(UNKNOWN, "未知错误", cause = e)
                }
            }
        }
    }
}
