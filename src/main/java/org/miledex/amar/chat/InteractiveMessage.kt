/*
 * Holds an interactive chat payload of titled components and converts it to and from JSON with
 * Gson. isInteractive screens a body before fromJson is tried.
 */
package org.miledex.amar.chat

import com.google.gson.Gson

data class InteractiveMessage(
    val type: String = "interactive",
    val title: String,
    val body: String = "",
    val components: List<Component>
) {
    /**
     * Gson writes compact JSON without spaces, so the output carries the exact
     * "type":"interactive" marker.
     */
    fun toJson(): String = gson.toJson(this)

    companion object {
        private val gson = Gson()

        // Malformed JSON gives null instead of an exception.
        fun fromJson(json: String): InteractiveMessage? = runCatching {
            gson.fromJson(json, InteractiveMessage::class.java)
        }.getOrNull()

        // Cheap check before parsing: a JSON object carrying the interactive type marker.
        fun isInteractive(body: String): Boolean =
            body.trimStart().startsWith("{") && body.contains("\"type\":\"interactive\"")
    }
}
