/*
 * Serializable wrapper for contacts; a missing contacts field decodes as an empty list.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ContactListResponse(val contacts: List<ContactSummary> = emptyList())
