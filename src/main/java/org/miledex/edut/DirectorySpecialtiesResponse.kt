/*
 * Gson-bound list of specialty names returned by the directory.
 */
package org.miledex.edut

import com.google.gson.annotations.SerializedName

data class DirectorySpecialtiesResponse(
    @SerializedName("specialties") val specialties: List<String>
)
