/*
 * Part of the stand-ins: the HTTPS server that the registration server and mail service stand-ins
 * of this folder share. It runs on this machine, for a host name that stubs/hosts points at a
 * loopback address, and serves the self-signed certificate that the build makes in target/stub-tls
 * (src/build/stub-tls.groovy). The test JVM trusts that certificate through its trust store setting.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

fun stubHttpsServer(host: String): HttpsServer {
    val password = "changeit".toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12")
    File(System.getProperty("stubs.keystore")).inputStream().use { keyStore.load(it, password) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    keyManagers.init(keyStore, password)
    val tls = SSLContext.getInstance("TLS")
    tls.init(keyManagers.keyManagers, null, null)
    val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(host), 443), 0)
    server.httpsConfigurator = HttpsConfigurator(tls)
    return server
}
