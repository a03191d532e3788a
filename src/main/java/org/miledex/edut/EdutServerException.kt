/*
 * Exception carrying an HTTP status code and response body, both placed in its message.
 */
package org.miledex.edut

class EdutServerException(val code: Int, val body: String) :
    Exception("edut-server HTTP $code: $body")
