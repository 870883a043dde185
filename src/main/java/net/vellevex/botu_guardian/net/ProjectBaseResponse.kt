/*
 * Response envelope whose code decides success. create builds a data-less error response from a
 * RetrofitException.
 */
package net.vellevex.botu_guardian.net

import com.quatato.lib_net.base.BaseResponse
import com.quatato.lib_net.net.RetrofitException

data class ProjectBaseResponse<T>(
    val code: Int,
    val msg: String,
    val data: T?=null,
) : BaseResponse<T> {

    override fun code(): Int = code
    override fun data(): T? = data
    override fun msg(): String = msg
    /**
     * Only code 1 counts as success.
     */
    override fun success(): Boolean = code == 1



    companion object {
        fun <E> create(responseResult: RetrofitException): ProjectBaseResponse<E>{
            // A null message becomes an empty string.
            return ProjectBaseResponse<E>(responseResult.code, responseResult.message.orEmpty(), null)
        }
    }

}
