package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for updating a saved contact.
 */
@Serializable
data class UpdateContactRequest(
    @SerialName("phone_synced") val phoneSynced: Boolean? = null,
    val notes: String? = null,
    @SerialName("reminder_at") val reminderAt: String? = null,
    @SerialName("clear_reminder") val clearReminder: Boolean? = null,
)
