package com.evnovio.kutil

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * The fields of a request, kept in the order they were put.
 */
class Param(key: String, value: Any?) {
    internal val fields = LinkedHashMap<String, Any?>()

    init {
        put(key, value)
    }

    fun put(key: String, value: Any?): Param {
        fields[key] = value
        return this
    }

    internal fun toFormBody(): String = fields.entries.joinToString("&") {
        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value?.toString() ?: "", "UTF-8")
    }
}

private val httpExecutor = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "kutil-http").apply { isDaemon = true }
}

private const val TIMEOUT_MS = 15000

/**
 * GETs the url off the main thread, then calls back on the main thread with the status code and
 * the body; a failed connection calls back with -1 and a null body.
 */
fun httpGet(url: String, callback: (code: Int, body: String?) -> Unit) {
    request(url, "GET", null, null, callback)
}

/**
 * POSTs the fields to this url off the main thread, then calls back on the main thread with the
 * status code and the body. With formEncoded the fields go as an
 * application/x-www-form-urlencoded body (UTF-8), otherwise as a JSON object.
 */
fun String.httpPost(param: Param, formEncoded: Boolean, callback: (code: Int, body: String?) -> Unit) {
    if (formEncoded) {
        request(this, "POST", "application/x-www-form-urlencoded; charset=UTF-8", param.toFormBody(), callback)
    } else {
        request(this, "POST", "application/json; charset=UTF-8", gson.toJson(param.fields), callback)
    }
}

private fun request(url: String, method: String, contentType: String?, body: String?,
                    callback: (code: Int, body: String?) -> Unit) {
    val mainHandler = Handler(Looper.getMainLooper())
    httpExecutor.execute {
        var code = -1
        var text: String? = null
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.requestMethod = method
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", contentType)
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                code = connection.responseCode
                val stream = if (code < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream else connection.errorStream
                text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            log("$method $url failed: $e")
        }
        val resultCode = code
        val resultText = text
        mainHandler.post { callback(resultCode, resultText) }
    }
}
