/*
 * Generic response contract exposing a status code, a success flag, a message and a nullable
 * payload.
 */
package com.quatato.lib_net.base

interface BaseResponse<T> {

    fun code(): Int

    fun success(): Boolean

    fun msg(): String

    fun data(): T?
}
