/*
 * Gson-bound reply to a directory publish, carrying the entry id and its expiry.
 */
package org.miledex.edut

import com.google.gson.annotations.SerializedName

data class DirectoryPublishResponse(
    @SerializedName("entry_id")   val entryId:   Long,
    @SerializedName("expires_at") val expiresAt: Long
)
