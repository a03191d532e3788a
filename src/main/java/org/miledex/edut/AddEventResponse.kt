package org.miledex.edut

import com.google.gson.annotations.SerializedName

/**
 * Reply to an accepted event: its index in the DAG and the new tip (hex).
 */
data class AddEventResponse(
    @SerializedName("session_id")
    val sessionId: Long,
    @SerializedName("dag_index")
    val dagIndex: Int,
    @SerializedName("tip")
    val tip: String,
    @SerializedName("state")
    val state: String
)
