/*
 * Gson-bound page of directory search results, plus the reported total count.
 */
package org.miledex.edut

import com.google.gson.annotations.SerializedName

data class DirectorySearchResponse(
    @SerializedName("entries") val entries: List<DirectoryEntryDto>,
    @SerializedName("total")   val total:   Int
)
