/*
 * Collects push token strings and registers each with the view model only while signed in; tokens
 * emitted while signed out are dropped.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.FlowCollector

internal class FcmTokenCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (viewModel._state.value.isSignedIn) {
            viewModel.registerFcmToken(value)
        }
    }
}
