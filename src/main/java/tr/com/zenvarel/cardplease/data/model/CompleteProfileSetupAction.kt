package tr.com.zenvarel.cardplease.data.model

import kotlinx.coroutines.flow.update
import tr.com.zenvarel.cardplease.ui.AppViewModel

internal suspend fun AppViewModel.completeProfileSetupAction(
    trimmedName: String,
    photoUrl: String?
) {
    // If this call throws, nothing below runs and the profile setup stays pending.
    val updated = api.updateMe(UpdateMeRequest(displayName = trimmedName))
    // Null or blank becomes empty in the store, while state gets null.
    val cleanPhoto = photoUrl?.trim().orEmpty()
    store.setOnboardingPhotoUrl(cleanPhoto)
    store.setNeedsProfileSetup(false)
    _state.update {
        it.copy(
            needsProfileSetup = false,
            user = updated,
            defaultCardPhotoUrl = cleanPhoto.ifBlank { null }
        )
    }
    resumePendingDeepLinkIfAny()
}
