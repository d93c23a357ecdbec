/*
 * Fetches broadcasts near the given coordinates and replaces the nearby list in state with them.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.scanNearbyLocationAction(lat: Double, lon: Double) {
    val resp = api.listNearbyBroadcasts(lat, lon)
    _state.update { s -> s.copy(nearbyLocationBroadcasts = resp.broadcasts) }
}
