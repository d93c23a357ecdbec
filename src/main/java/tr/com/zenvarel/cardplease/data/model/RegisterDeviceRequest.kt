/*
 * Serializes a device's push token to JSON under fcm_token; platform defaults to android.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceRequest(
    val platform: String = "android",
    @SerialName("fcm_token") val fcmToken: String
)
