/*
 * Holds the reply to an interactive message, its selections plus a referenced index, and converts
 * it to and from JSON with Gson. isResponse screens a body before parsing.
 */
package org.miledex.amar.chat

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class InteractiveResponse(
    val type: String = "response",
    @SerializedName("ref_dag_index") val refDagIndex: Int,
    val selections: List<Selection>
) {
    /**
     * Compact Gson output keeps "type":"response" free of spaces for isResponse, and writes
     * refDagIndex as ref_dag_index.
     */
    fun toJson(): String = gson.toJson(this)

    companion object {
        private val gson = Gson()

        // Returns null rather than throwing when parsing fails.
        fun fromJson(json: String): InteractiveResponse? = runCatching {
            gson.fromJson(json, InteractiveResponse::class.java)
        }.getOrNull()

        // Cheap check before parsing: a JSON object carrying the response type marker.
        fun isResponse(body: String): Boolean =
            body.trimStart().startsWith("{") && body.contains("\"type\":\"response\"")
    }
}
