package com.alrezo.erp.student

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * HTTP client of the institution's ERP server. The base address is the system property
 * "alrezo.erp.url", so a run can point it at another server. An answer outside 2xx throws
 * RequestFailure with the server's message; a network failure stays an IOException.
 */
class StudentApi(private val base: String = System.getProperty("alrezo.erp.url", "https://erp.alrezo.com/api")) {
    // The session's bearer token, or null while signed out.
    @Volatile var token: String? = null

    fun get(path: String) = request("GET", path, null)

    fun post(path: String, body: JSONObject) = request("POST", path, body)

    private fun request(method: String, path: String, body: JSONObject?): JSONObject {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An error page that is not JSON still fails with the status.
            val reply = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (status !in 200..299) {
                throw RequestFailure(status, reply.optString("message").ifBlank { "The server answered $status" })
            }
            return reply
        } finally {
            connection.disconnect()
        }
    }
}
