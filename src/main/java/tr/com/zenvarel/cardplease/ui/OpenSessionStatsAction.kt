/*
 * Fetches one session's stats from the API and sets them as activeSessionStats.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.openSessionStatsAction(sessionId: String) {
    val stats = api.getSessionStats(sessionId)
    _state.update { it.copy(activeSessionStats = stats) }
}
