package tr.com.zenvarel.cardplease.platform

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Hands pushes and refreshed FCM tokens from the messaging service to the running ViewModel. */
object PushEventBus {
    // A small buffer lets the service emit without suspending; with no collector the value is dropped.
    private val _events = MutableSharedFlow<IncomingPushEvent>(extraBufferCapacity = 16)
    private val _newTokens = MutableSharedFlow<String>(extraBufferCapacity = 4)

    val events: SharedFlow<IncomingPushEvent> = _events.asSharedFlow()
    val newTokens: SharedFlow<String> = _newTokens.asSharedFlow()

    fun emitEvent(event: IncomingPushEvent) {
        _events.tryEmit(event)
    }

    fun emitToken(token: String) {
        _newTokens.tryEmit(token)
    }
}
