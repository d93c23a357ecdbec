/*
 * Collects incoming push events and reloads all data while signed in; the event's contents are
 * never read, so any event triggers a full refresh.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.FlowCollector
import tr.com.zenvarel.cardplease.platform.IncomingPushEvent

internal class PushEventCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<IncomingPushEvent> {
    override suspend fun emit(value: IncomingPushEvent) {
        if (viewModel._state.value.isSignedIn) {
            viewModel.refreshAllData()
        }
    }
}
