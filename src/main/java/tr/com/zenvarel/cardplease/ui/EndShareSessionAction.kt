package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.endShareSessionAction(sessionId: String) {
    api.endSession(sessionId)
    // Fetched after endSession returns, so the list reflects the ended session.
    val sessions = api.listSessions().sessions
    // A failed stats lookup leaves the stats empty instead of failing the whole request.
    val stats = runCatching { api.getSessionStats(sessionId) }.getOrNull()
    _state.update { it.copy(sessions = sessions, activeSessionStats = stats) }
}
