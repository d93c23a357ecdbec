package tr.com.zenvarel.cardplease.data.model

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.deleteAccountAndClear() {
    api.deleteMe()
    // The local session is cleared only after the server deletion succeeds.
    store.clearSession()
    // Reset to a fresh state, keeping only the config and the language override
    _state.update {
        AppUiState(
            loading = false,
            config = it.config,
            languageOverride = it.languageOverride
        )
    }
}
