/*
 * Reloads all data through fetchAllData inside runAction. A user-started refresh sets isRefreshing
 * first and clears it in finally, even on failure.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.refreshAllDataAction(userInitiated: Boolean) {
    if (userInitiated) {
        _state.update { it.copy(isRefreshing = true) }
    }
    try {
        runAction(false) {
            fetchAllData()
        }
    } finally {
        if (userInitiated) {
            _state.update { it.copy(isRefreshing = false) }
        }
    }
}
