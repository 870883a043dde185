/*
 * Runs a request on the IO dispatcher. A thrown error becomes an error response, and an
 * UNAUTHORIZED code cancels the block.
 */
package net.vellevex.botu_guardian.net

import android.util.Log
import com.quatato.lib_net.net.RetrofitException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

suspend inline fun <T> apiCall(crossinline function: suspend CoroutineScope.() -> ProjectBaseResponse<T>): ProjectBaseResponse<T> {
    return withContext(Dispatchers.IO) {
        val response = try {
           function()
        } catch (e: Throwable) {
            Log.e("ApiCaller", "request error", e)
            return@withContext ProjectBaseResponse.create(RetrofitException.build(e))
        }
        if (response.code() == RetrofitException.UNAUTHORIZED) {
            Log.e("ApiCaller", "request auth invalid")
            // Cancelling the withContext job makes withContext throw CancellationException instead
            // of returning response.
            cancel()
        }
        response
    }
}
