/*
 * Stand-in for the app-manage server (update info and crash uploads): a plain server written for
 * this project that listens on loopback only.
 *
 * - GET /appManager/app/updateApp?packageName=… looks the package up in the apps it was started
 *   with (a JSON list like stubs/test/resources/appmanage/apps.json) and answers the JSON that
 *   AppInfoResp parses; an unknown package gets "success": false.
 * - POST /appManager/app/uploadError keeps the form fields of each report in [reports] and answers
 *   200.
 *
 * The app's URLs stay as they are: [routeJvm] points the JVM's own proxy settings (http.proxyHost,
 * https.proxyHost) at a small loopback proxy here, which hands plain requests to the HTTP side and
 * tunnels CONNECT to the HTTPS side, and makes the JVM's default SSLContext trust the certificate
 * for updates.example shipped in appmanage/updates-example.p12.
 */
package com.evnovio.oxygen6.server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/** One app the server knows, as the data file lists it. */
data class App(
        val packageName: String,
        val versionCode: Int,
        val versionName: String,
        val instructions: String,
        val url: String,
        val disable: Boolean = false
)

class AppManageServer private constructor(private val apps: List<App>) {
    /** Each uploaded crash report: the form fields as sent. */
    val reports: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())

    private val loopback = InetAddress.getLoopbackAddress()
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val https = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
    private val proxy = ServerSocket(0, 50, loopback)
    private val openSockets = Collections.synchronizedSet(mutableSetOf<Socket>())

    val proxyPort: Int get() = proxy.localPort

    init {
        https.httpsConfigurator = HttpsConfigurator(serverContext())
        for (server in listOf(http, https)) {
            server.createContext("/appManager/app/updateApp") { updateApp(it) }
            server.createContext("/appManager/app/uploadError") { uploadError(it) }
            server.start()
        }
        thread(isDaemon = true, name = "appmanage-proxy") {
            while (!proxy.isClosed) {
                val client = try { proxy.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { runCatching { serveProxied(client) } }
            }
        }
    }

    private fun updateApp(exchange: HttpExchange) {
        val packageName = formFields(exchange.requestURI.rawQuery ?: "")["packageName"]
        val app = apps.firstOrNull { it.packageName == packageName }
        val body = if (app == null) {
            mapOf("success" to false, "data" to null, "error" to "unknown package: $packageName")
        } else {
            mapOf("success" to true, "error" to null, "data" to mapOf(
                    "disable" to app.disable,
                    "updateInfo" to mapOf(
                            "appVersion" to app.versionName,
                            "appVersionCode" to app.versionCode,
                            "appInstructions" to app.instructions,
                            "appUrl" to app.url)))
        }
        answer(exchange, 200, gson.toJson(body))
    }

    private fun uploadError(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return answer(exchange, 405, "POST only")
        reports.add(formFields(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
        answer(exchange, 200, gson.toJson(mapOf("success" to true)))
    }

    private fun answer(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun formFields(encoded: String): Map<String, String> = encoded.split('&')
            .filter { it.isNotEmpty() }
            .associate {
                val (key, value) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }

    // Reads the request head; CONNECT is answered and tunnelled to the HTTPS side, anything else
    // (an absolute-URI request) is handed on to the HTTP side as it came.
    private fun serveProxied(client: Socket) {
        openSockets.add(client)
        val input = client.getInputStream().buffered()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return closeBoth(client, client)
            head.append(b.toChar())
        }
        val connect = head.startsWith("CONNECT ")
        val upstream = Socket(loopback, (if (connect) https else http).address.port)
        openSockets.add(upstream)
        if (connect) {
            client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        } else {
            upstream.getOutputStream().apply { write(head.toString().toByteArray(Charsets.ISO_8859_1)); flush() }
        }
        thread(isDaemon = true) { pipe(input, upstream, client) }
        pipe(upstream.getInputStream(), client, upstream)
    }

    private fun pipe(from: InputStream, to: Socket, other: Socket) {
        try {
            val out = to.getOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val n = from.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                out.flush()
            }
        } catch (e: Exception) {
        } finally {
            closeBoth(to, other)
        }
    }

    private fun closeBoth(a: Socket, b: Socket) {
        for (s in listOf(a, b)) {
            runCatching { s.close() }
            openSockets.remove(s)
        }
    }

    /** Points the JVM's proxy settings at this server and trusts its certificate for updates.example. */
    fun routeJvm(): AppManageServer {
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", loopback.hostAddress)
            System.setProperty("$scheme.proxyPort", proxyPort.toString())
        }
        if (jvmDefaultContext == null) jvmDefaultContext = SSLContext.getDefault()
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(keyStore()) }.trustManagers, null)
        })
        return this
    }

    fun stop() {
        runCatching { proxy.close() }
        synchronized(openSockets) { openSockets.toList() }.forEach { runCatching { it.close() } }
        http.stop(0)
        https.stop(0)
    }

    companion object {
        private val gson = Gson()
        private const val STORE_PASSWORD = "appmanage"
        private var jvmDefaultContext: SSLContext? = null

        fun start(apps: List<App>) = AppManageServer(apps)

        /** Starts with the apps listed in a JSON file (a list of [App]). */
        fun start(appsFile: File): AppManageServer =
                start(gson.fromJson<List<App>>(appsFile.readText(), object : TypeToken<List<App>>() {}.type))

        /** Clears what [routeJvm] set. */
        fun clearJvmRoute() {
            for (scheme in listOf("http", "https")) {
                System.clearProperty("$scheme.proxyHost")
                System.clearProperty("$scheme.proxyPort")
            }
            jvmDefaultContext?.let { SSLContext.setDefault(it) }
        }

        private fun keyStore(): KeyStore = KeyStore.getInstance("PKCS12").apply {
            AppManageServer::class.java.getResourceAsStream("/appmanage/updates-example.p12")!!
                    .use { load(it, STORE_PASSWORD.toCharArray()) }
        }

        private fun serverContext(): SSLContext = SSLContext.getInstance("TLS").apply {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore(), STORE_PASSWORD.toCharArray())
            init(keys.keyManagers, null, null)
        }
    }
}
