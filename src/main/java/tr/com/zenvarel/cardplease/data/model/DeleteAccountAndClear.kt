package tr.com.zenvarel.cardplease.data.model

import kotlinx.coroutines.flow.update
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel

internal suspend fun AppViewModel.deleteAccountAndClear() {
    api.deleteMe()
    // The local session is cleared only after the server deletion succeeds.
    store.clearSession()
    // Reset to a fresh state, keeping only the config and the language override
    _state.update {
        AppUiState(
            isInitializing = false,
            config = it.config,
            languageOverride = it.languageOverride
        )
    }
}
