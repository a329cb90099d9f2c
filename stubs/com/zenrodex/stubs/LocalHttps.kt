/*
 * The one setting that points the app's https:// hosts at this machine: a URL stream handler
 * factory, installed once per JVM, that opens http://127.0.0.1:<port><path> for every https URL.
 * While [online] is false every such URL fails to connect, as without a network.
 */
package com.zenrodex.stubs

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object LocalHttps {
    private const val PORT = "zenrodex.stub.port"

    var online: Boolean
        get() = System.getProperty("$PORT.offline") != "true"
        set(value) { System.setProperty("$PORT.offline", (!value).toString()) }

    @Synchronized
    fun install(port: Int) {
        // The factory may come from another class loader, so the port lives in a system property.
        val first = System.getProperty(PORT) == null
        System.setProperty(PORT, port.toString())
        if (!first) return
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    if (System.getProperty("$PORT.offline") == "true") throw IOException("offline")
                    return URL("http", "127.0.0.1", System.getProperty(PORT).toInt(), u.file).openConnection()
                }
            }
        }
    }
}
