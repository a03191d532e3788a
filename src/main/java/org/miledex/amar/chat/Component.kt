package org.miledex.amar.chat

/**
 * A single UI component of an [InteractiveMessage]. The slider-related fields
 * ([min], [max], [step], [unit]) and [options] are optional.
 */
data class Component(
    val type: String,
    val id: String = "",
    val label: String = "",
    val options: List<Option>? = null,
    val min: Float? = null,
    val max: Float? = null,
    val step: Float? = null,
    val unit: String? = null
)
