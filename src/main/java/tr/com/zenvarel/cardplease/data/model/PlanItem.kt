/*
 * Decodes a plan's id, name and limits.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Missing limits decode as an empty map, and their values stay raw JSON.
 */
@Serializable
data class PlanItem(
    val id: String,
    val name: String,
    val limits: Map<String, JsonElement> = emptyMap(),
)
