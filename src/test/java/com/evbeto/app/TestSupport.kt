/*
 * Holds helpers the Robolectric tests share. A loopback HTTP server records each request's Range
 * header, and a reply helper writes status, headers and body. A theme JSON builder sets its time
 * window relative to now, and a Resources override points the theme config URL at the server. One
 * helper gives the active network the capabilities a download needs, and a polling wait runs the
 * main looper until a condition holds.
 */
package com.evbeto.app

import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** An HTTP server on 127.0.0.1 for one test. */
class LocalServer : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url() reads back. The server starts as soon
     * as it is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }

    /** The Range header of each request served, "" where none was sent. */
    val ranges = CopyOnWriteArrayList<String>()

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun serve(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            ranges += exchange.requestHeaders.getFirst("Range").orEmpty()
            // use closes the exchange after the handler returns, even if it throws.
            exchange.use(handler)
        }
    }

    override fun close() = server.stop(0)
}

fun HttpExchange.reply(code: Int, body: ByteArray = ByteArray(0), vararg headers: Pair<String, String>) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    // A length of -1 tells HttpExchange that no body follows. Any other value fixes the body
    // length.
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}

/** A theme config whose window is open now, or closed since an hour where [open] is false. */
fun themeJson(name: String, open: Boolean = true): String {
    val now = Instant.now()
    val end = if (open) now.plusSeconds(3600) else now.minusSeconds(3600)
    // The window starts two hours ago. Its end is an hour ahead when open or an hour back when
    // closed, and Instant prints both in ISO-8601 UTC.
    return """{"theme_name":"$name","start_at":"${now.minusSeconds(7200)}","end_at":"$end"}"""
}

/** Resources that answer R.string.theme_config_url with [url] and all else as [context]'s do. */
fun resourcesWithConfigUrl(context: Context, url: String): Resources =
    object : Resources(context.assets, context.resources.displayMetrics, context.resources.configuration) {
        override fun getString(id: Int): String = if (id == R.string.theme_config_url) url else super.getString(id)
    }

/** Gives the active network internet and validation, which Robolectric's default one lacks. */
fun useUsableNetwork(context: Context) {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The capabilities apply to the active network, which is the one the download service checks
    // in these tests.
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
}

/** Runs the main looper until [condition] holds, for ten seconds at most. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    // The deadline runs on wall-clock time, and a miss throws IllegalStateException. Each pass
    // runs the looper's due tasks and sleeps 10 ms so worker threads can progress.
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
