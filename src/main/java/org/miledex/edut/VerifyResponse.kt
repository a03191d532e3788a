/*
 * Gson-mapped verification result: a validity flag, event count and tip string.
 */
package org.miledex.edut

import com.google.gson.annotations.SerializedName

data class VerifyResponse(
    @SerializedName("valid") val valid: Boolean,
    @SerializedName("event_count") val eventCount: Int,
    @SerializedName("tip") val tip: String
)
