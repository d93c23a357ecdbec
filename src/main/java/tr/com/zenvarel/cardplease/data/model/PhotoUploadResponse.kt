/*
 * Holds the photo URL, decoded from the JSON field photo_url.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotoUploadResponse(@SerialName("photo_url") val photoUrl: String)
