/*
 * Builds a TLS socket factory on the platform's default trust store and returns it together with
 * its X509 trust manager, since OkHttp takes the two as a pair.
 */
package com.quatato.lib_net.net

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SSLUtils {
    /** A TLS socket factory and the trust manager it verifies with. */
    class SSLParams(private val sslSocketFactory: SSLSocketFactory, val trustManager: X509TrustManager) {
        fun getSSLSocketFactory(): SSLSocketFactory = sslSocketFactory
    }

    /** Both from the platform's default trust: the system's certificate authorities. */
    fun getSslSocketFactory(): SSLParams {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the system's default certificate store.
        trustManagerFactory.init(null as KeyStore?)
        // first() throws if the factory offers no X509 trust manager.
        val trustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val sslContext = SSLContext.getInstance("TLS")
        // No key managers means no client certificate is sent; a null SecureRandom uses the
        // default source.
        sslContext.init(null, arrayOf(trustManager), null)
        return SSLParams(sslContext.socketFactory, trustManager)
    }
}
