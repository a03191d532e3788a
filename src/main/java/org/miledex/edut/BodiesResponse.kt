package org.miledex.edut

import com.google.gson.annotations.SerializedName

/**
 * Encrypted bodies of a session addressed to one recipient.
 */
data class BodiesResponse(
    @SerializedName("session_id")
    val sessionId: Long,
    @SerializedName("bodies")
    val bodies: List<RemoteBody>
)
