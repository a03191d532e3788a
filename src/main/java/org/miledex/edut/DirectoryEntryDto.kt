/*
 * Describes one directory listing as parsed by Gson. Each property is bound to the snake_case JSON
 * key named in its SerializedName annotation.
 */
package org.miledex.edut

import com.google.gson.annotations.SerializedName

data class DirectoryEntryDto(
    @SerializedName("entry_id")          val entryId:         Long,
    @SerializedName("display_name")      val displayName:     String,
    @SerializedName("specialty")         val specialty:       String,
    @SerializedName("description")       val description:     String,
    @SerializedName("available")         val available:       Boolean,
    @SerializedName("ttl_remaining_minutes") val ttlRemainingMinutes: Int,
    @SerializedName("current_clients")   val currentClients:  Int,
    @SerializedName("max_clients")       val maxClients:      Int
)
