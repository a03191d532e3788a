/*
 * Pairs a value with a component id, which Gson writes under the key component_id.
 */
package org.miledex.amar.chat

import com.google.gson.annotations.SerializedName

data class Selection(
    @SerializedName("component_id") val componentId: String,
    val value: String
)
