/*
 * Gson maps a JSON reply into a numeric session_id, the state text and a created_at Long.
 */
package org.miledex.edut

import com.google.gson.annotations.SerializedName

data class NewSessionResponse(
    @SerializedName("session_id")
    val sessionId: Long,
    @SerializedName("state")
    val state: String,
    @SerializedName("created_at")
    val createdAt: Long
)
