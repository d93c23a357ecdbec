/*
 * Requests an emailed sign-in code, then stores the trimmed address the code was sent to.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.startEmailSignInAction(email: String) {
    api.startEmailAuth(
        email = email.trim(),
        locale = effectiveLocale()
    )
    _state.update {
        it.copy(
            emailOtpSentTo = email.trim()
        )
    }
}
