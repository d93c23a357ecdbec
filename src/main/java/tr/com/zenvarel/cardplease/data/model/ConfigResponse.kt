/*
 * Models a serializable configuration payload of free-form settings, a field catalog and plans,
 * and reads typed values out of its untyped JSON. The settings helpers look up a key and return an
 * empty list or a fallback when the key is missing or not an integer. The plan helpers find the
 * first plan whose id matches and read one entry from its limits.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class ConfigResponse(
    val settings: Map<String, JsonElement> = emptyMap(),
    @SerialName("field_catalog") val fieldCatalog: List<FieldCatalogItem> = emptyList(),
    val plans: List<PlanItem> = emptyList(),
) {
    /**
     * A missing key or a non-array value gives an empty list, and non-integer entries are dropped,
     * so [30, "x", 60] becomes [30, 60].
     */
    fun intListSetting(key: String): List<Int> =
        (settings[key] as? JsonArray)
            ?.mapNotNull { it.jsonPrimitive.intOrNull }
            .orEmpty()

    /**
     * A missing key or a non-integer primitive returns fallback.
     */
    fun intSetting(key: String, fallback: Int): Int =
        settings[key]?.jsonPrimitive?.intOrNull ?: fallback

    fun locationDurationOptionsSec(): List<Int> =
        intListSetting("location.duration_options_sec")

    fun locationRadiusOptionsM(): List<Int> =
        intListSetting("location.radius_options_m")

    /**
     * Does [planId] express the `location_broadcast` capability on its limits?
     */
    fun supportsLocationBroadcast(planId: String?): Boolean {
        // A null or unmatched planId finds no plan, so the answer is false.
        val plan = plans.firstOrNull { it.id == planId } ?: return false
        // The answer is false when the limit is absent or not a boolean.
        return plan.limits["location_broadcast"]?.jsonPrimitive?.booleanOrNull == true
    }

    /**
     * Returns null when no plan matches or the limit is absent or not an integer.
     */
    fun locationMaxRadiusM(planId: String?): Int? =
        plans.firstOrNull { it.id == planId }?.limits?.get("location_max_radius_m")?.jsonPrimitive?.intOrNull
}
