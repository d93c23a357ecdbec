/*
 * Builds a serializable share-session request whose JSON keys are snake_case, and a view-model
 * helper that sends it, then refetches the full session list into state and finally calls onDone.
 * The steps run in that order, so if creating or listing throws, state is left unchanged and
 * onDone is not called.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tr.com.zenvarel.cardplease.ui.AppViewModel

@Serializable
data class CreateShareSessionRequest(
    @SerialName("card_id") val cardId: String,
    @SerialName("event_name") val eventName: String? = null,
    val channels: List<String>,
    @SerialName("duration_sec") val durationSec: Int,
    @SerialName("radius_m") val radiusM: Int? = null,
    val lat: Double? = null,
    val lon: Double? = null
)

internal suspend fun AppViewModel.createShareSessionAndRefresh(
    cardId: String,
    eventName: String?,
    channels: List<String>,
    durationSec: Int,
    radiusM: Int?,
    lat: Double?,
    lon: Double?,
    onDone: () -> Unit
) {
    api.createSession(
        CreateShareSessionRequest(
            cardId = cardId,
            eventName = eventName?.trim().takeIf { name -> !name.isNullOrBlank() },
            channels = channels,
            durationSec = durationSec,
            radiusM = radiusM,
            lat = lat,
            lon = lon
        )
    )
    val sessions = api.listSessions().sessions
    /**
     * Replaces the stored sessions with the server's list rather than adding the new session
     * locally.
     */
    _state.update { it.copy(sessions = sessions) }
    onDone()
}
