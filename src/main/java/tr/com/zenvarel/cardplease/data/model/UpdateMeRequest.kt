/*
 * Serializable request body with three optional fields, two mapped to snake_case JSON keys.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so an instance can be built from any subset.
 */
@Serializable
data class UpdateMeRequest(
    @SerialName("display_name") val displayName: String? = null,
    val locale: String? = null,
    @SerialName("notification_preferences") val notificationPreferences: NotificationPreferences? = null
)
