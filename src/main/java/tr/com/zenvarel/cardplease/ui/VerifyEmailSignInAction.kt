package tr.com.zenvarel.cardplease.ui

/**
 * Verifies the emailed sign-in code. Setup is required when the backend reports a new user or
 * the server `displayName` is blank.
 */
suspend fun AppViewModel.verifyEmailSignInAction(email: String, code: String) {
    val session = api.verifyEmailAuth(
        email.trim(),
        code.trim(),
        null,
        effectiveLocale(),
    )
    // Counts as new when the display name is blank, even if the backend reports an existing user.
    val newUser = session.isNewUser || session.user.displayName.isBlank()
    onSignedIn(
        session.accessToken,
        session.refreshToken,
        session.user,
        newUser,
    )
}
