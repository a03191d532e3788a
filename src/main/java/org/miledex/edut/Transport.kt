package org.miledex.edut

import java.io.IOException

/**
 * Abstraction over a communication channel.
 *
 * Callers just use get/post/delete without needing to know which
 * transport is behind them.
 */
interface Transport {

    /** True when this transport is ready to send HTTP-style requests. */
    fun isConnected(): Boolean

    /**
     * Perform an HTTP GET.
     *
     * @param path  API path
     * @return      Raw response body
     */
    @Throws(IOException::class)
    fun get(path: String): String?

    /**
     * Perform an HTTP POST.
     *
     * @param path      API path
     * @param jsonBody  JSON request body
     * @return          Raw response body
     */
    @Throws(IOException::class)
    fun post(path: String, jsonBody: String): String?

    /**
     * Perform an HTTP DELETE.
     *
     * @param path      API path
     * @param jsonBody  JSON request body
     * @return          Raw response body
     */
    @Throws(IOException::class)
    fun delete(path: String, jsonBody: String): String?

}
