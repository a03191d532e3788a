/*
 * Sends JSON requests to baseUrl plus path with OkHttp and returns the reply body as text,
 * blocking the calling thread until the reply arrives.
 */
package org.miledex.edut

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Transport over HTTP(S) to an edut-server at baseUrl. A non-2xx reply throws
 * EdutServerException with its status and body.
 */
class HttpTransport(baseUrl: String, private val http: OkHttpClient = OkHttpClient()) : Transport {

    /**
     * Trailing slashes are dropped so that a path starting with / joins without a double slash.
     */
    private val base = baseUrl.trimEnd('/')

    /**
     * Only checks that a base url was given; no request is made.
     */
    override fun isConnected(): Boolean = base.isNotEmpty()

    override fun get(path: String): String? = call(Request.Builder().url(base + path).get())

    override fun post(path: String, jsonBody: String): String? =
        call(Request.Builder().url(base + path).post(jsonBody.toRequestBody(JSON)))

    override fun delete(path: String, jsonBody: String): String? =
        call(Request.Builder().url(base + path).delete(jsonBody.toRequestBody(JSON)))

    private fun call(request: Request.Builder): String? =
        http.newCall(request.build()).execute().use { resp ->
            val body = resp.body?.string()
            // The body is read before the status check so the error carries the server's text; use
            // closes the response either way.
            if (!resp.isSuccessful) throw EdutServerException(resp.code, body ?: "")
            body
        }

    companion object {
        private val JSON = "application/json".toMediaType()
    }
}
