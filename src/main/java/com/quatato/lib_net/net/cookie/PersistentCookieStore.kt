/*
 * Serves as the store behind CookieJarImpl. add and get both rewrite one host's entry, and
 * @Synchronized on both keeps one read-modify-write from interleaving with another.
 */
package com.quatato.lib_net.net.cookie

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Keeps cookies in SharedPreferences, a set of Set-Cookie strings per host, so they outlive the client
 * that received them.
 */
class PersistentCookieStore(context: Context) {
    private val preferences = context.getSharedPreferences("lib_net_cookies", Context.MODE_PRIVATE)

    /** Each cookie replaces the stored one of its name, domain and path; an expired one only removes it. */
    @Synchronized
    fun add(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        // Example: the store holds a=1 and b=2 and a response sets a=3. a=1 is dropped here, and
        // the save keeps b=2 and a=3.
        val kept = load(url.host()).filterNot { old ->
            cookies.any { it.name() == old.name() && it.domain() == old.domain() && it.path() == old.path() }
        }
        // A cookie already expired on arrival, such as one with Max-Age=0, is left out of the
        // save, so it only deletes the one it replaced.
        save(url.host(), kept + cookies.filter { it.expiresAt() > now })
    }

    /** The unexpired cookies that match [url]; expired ones are dropped from the store. */
    @Synchronized
    fun get(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val (live, expired) = load(url.host()).partition { it.expiresAt() > now }
        if (expired.isNotEmpty()) save(url.host(), live)
        // matches checks the cookie's domain, path and secure flag against the request URL.
        return live.filter { it.matches(url) }
    }

    private fun load(host: String): List<Cookie> {
        // Stored strings are parsed again against a plain http URL of the host; mapNotNull drops
        // any string that no longer parses.
        val url = HttpUrl.get("http://$host/")
        return preferences.getStringSet(host, null).orEmpty().mapNotNull { Cookie.parse(url, it) }
    }

    private fun save(host: String, cookies: List<Cookie>) {
        // Each cookie is written in its Set-Cookie form. A new Set is stored every time, and apply
        // writes it to disk asynchronously.
        preferences.edit().putStringSet(host, cookies.map { it.toString() }.toSet()).apply()
    }
}
