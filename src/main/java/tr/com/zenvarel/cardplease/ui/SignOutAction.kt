package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.signOutAction() {
    val session = store.getSession()
    val refresh = session.refreshToken
    // A blank refresh token skips the server logout call; the local session is still cleared
    // afterwards.
    if (refresh.isNotBlank()) {
        api.logout(refresh)
    }
    store.clearSession()

    // Reset to a fresh state, keeping only the loaded config and the language choice
    _state.update {
        AppUiState(
            isInitializing = false,
            config = it.config,
            languageOverride = it.languageOverride
        )
    }
}
