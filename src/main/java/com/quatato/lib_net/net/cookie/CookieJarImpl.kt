/*
 * Hands OkHttp's cookie traffic to a PersistentCookieStore: cookies from each response are added,
 * and each request gets the store's matching unexpired cookies.
 */
package com.quatato.lib_net.net.cookie

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CookieJarImpl(private val cookieStore: PersistentCookieStore) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = cookieStore.add(url, cookies)

    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieStore.get(url)
}
