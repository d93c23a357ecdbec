package tr.com.zenvarel.cardplease.data.model

import kotlinx.coroutines.flow.update
import tr.com.zenvarel.cardplease.data.model.CreateShareSessionRequest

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
    // A blank or whitespace-only event name is sent as null.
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
    // State takes the server's session list; onDone runs only after both calls succeed.
    val sessions = api.listSessions().sessions
    _state.update { it.copy(sessions = sessions) }
    onDone()
}
