/*
 * Asks the Credential Manager for a Google ID token credential, then reports either the token and
 * display name or an error message through the supplied callbacks.
 */
package tr.com.zenvarel.cardplease.ui.screens

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

internal suspend fun requestGoogleIdToken(
    context: Context,
    onGoogleIdToken: (String, String?) -> Unit,
    onError: (String) -> Unit,
    googleNotConfiguredMsg: String,
) {
    try {
        val credentialManager = CredentialManager.create(context)
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId("")
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()
        // Suspends until the user chooses an account or the request fails.
        val result = credentialManager.getCredential(context, request)
        val credential = GoogleIdTokenCredential.createFrom(result.credential.data)
        onGoogleIdToken(credential.idToken, credential.displayName)
    } catch (error: Throwable) {
        // Any thrown error becomes one message string, and a throwable without a message falls
        // back to the given text.
        onError(error.message ?: googleNotConfiguredMsg)
    }
}
