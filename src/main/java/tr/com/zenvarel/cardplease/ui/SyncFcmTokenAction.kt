/*
 * Passes a new push token straight to the view model's registration.
 */
package tr.com.zenvarel.cardplease.ui

internal suspend fun AppViewModel.syncFcmTokenAction(token: String) {
    registerFcmToken(token)
}
