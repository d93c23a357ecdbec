package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.refreshAllDataBlock(userInitiated: Boolean) {
        if (userInitiated) {
            _state.update { it.copy(isRefreshing = true) }
        }
        try {
            runAction(false) {
                refreshAllDataLoader()
            }
        } finally {
            if (userInitiated) {
                _state.update { it.copy(isRefreshing = false) }
            }
        }
    }
