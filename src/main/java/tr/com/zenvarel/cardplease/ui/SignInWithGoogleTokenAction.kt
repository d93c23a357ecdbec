package tr.com.zenvarel.cardplease.ui

internal suspend fun AppViewModel.signInWithGoogleTokenAction(idToken: String, displayName: String?) {
    // The effective locale is sent along with the token and display name.
    val res = api.signInWithGoogle(idToken, displayName, effectiveLocale())
    // New users without a display name still have to finish profile setup.
    val needOnboarding = res.isNewUser && res.user.displayName.isBlank()
    onSignedIn(res.accessToken, res.refreshToken, res.user, needOnboarding)
}
