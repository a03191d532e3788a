/*
 * Carries a display name as JSON tagged type "profile", using one shared Gson instance in both
 * directions.
 */
package org.miledex.amar.chat

import com.google.gson.Gson

data class ProfileMessage(
    val type: String = "profile",
    val name: String
) {
    fun toJson(): String = gson.toJson(this)

    companion object {
        private val gson = Gson()
        // Yields null rather than throwing on malformed input.
        fun fromJson(json: String): ProfileMessage? =
            runCatching { gson.fromJson(json, ProfileMessage::class.java) }.getOrNull()

        // This is a text check only, so {"type": "profile"} with spaces is rejected.
        fun isProfile(body: String): Boolean =
            body.trimStart().startsWith("{") && body.contains("\"type\":\"profile\"")
    }
}
