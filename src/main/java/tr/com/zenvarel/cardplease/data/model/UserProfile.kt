/*
 * Describes a user profile for kotlinx.serialization, mapping multi-word properties to snake_case
 * keys.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, display_name, locale, plan_id or created_at, while absent identities
 * or notification_preferences take their defaults.
 */
@Serializable
data class UserProfile(
    val id: String,
    @SerialName("display_name") val displayName: String,
    val locale: String,
    @SerialName("plan_id") val planId: String,
    val identities: List<AuthIdentitySummary> = emptyList(),
    @SerialName("notification_preferences")
    val notificationPreferences: NotificationPreferences = NotificationPreferences(),
    @SerialName("created_at") val createdAt: String,
)
