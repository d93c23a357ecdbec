/*
 * Signs the user in with a Google ID token or with a code sent by e-mail. Which e-mail step is
 * shown depends only on state.emailOtpSentTo from the view model. Null shows the address field,
 * and a value shows the code field for that address. The typed e-mail and code survive
 * configuration changes, and every request button is disabled while the view model is busy.
 */
package tr.com.zenvarel.cardplease.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel

/** Google, or e-mail in two steps: the address, then the code sent to it. */
@Composable
fun SignInScreen(state: AppUiState, vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Resolved during composition, so the coroutine below can pass it on without reading resources
    // itself.
    val googleNotConfigured = stringResource(R.string.auth_google_not_configured)
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    val sentTo = state.emailOtpSentTo

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = stringResource(R.string.auth_title),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = stringResource(R.string.auth_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        OutlinedButton(
            onClick = {
                scope.launch {
                    // Runs in a scope tied to this screen, so it is cancelled if the screen leaves
                    // composition. The token goes to signInWithGoogleToken and errors go to
                    // showError, along with the not-configured message.
                    requestGoogleIdToken(context, vm::signInWithGoogleToken, vm::showError, googleNotConfigured)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isBusy
        ) {
            Text(stringResource(R.string.auth_continue_google))
        }
        Text(
            text = stringResource(R.string.auth_or_email),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The view model, not this screen, moves the flow to the code step by setting
        // emailOtpSentTo.
        if (sentTo == null) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.auth_email_label)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            // The address is trimmed but not otherwise checked here.
            Button(
                onClick = { vm.startEmailSignIn(email.trim()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isBusy
            ) {
                // The label shows progress on the same isBusy flag that disables the button.
                Text(stringResource(if (state.isBusy) R.string.auth_sending_code else R.string.auth_send_code))
            }
        } else {
            Text(
                text = stringResource(R.string.auth_code_sent_hint, sentTo),
                style = MaterialTheme.typography.bodyMedium
            )
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.auth_code_label)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            // Uses the address the code was sent to, not the e-mail field, which is hidden in this
            // step and may differ.
            Button(
                onClick = { vm.verifyEmailSignIn(sentTo, code.trim()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isBusy
            ) {
                Text(stringResource(if (state.isBusy) R.string.auth_verifying else R.string.auth_verify_sign_in))
            }
            // Clears the typed code and asks the view model to return to the address step. The
            // e-mail field keeps its earlier value.
            TextButton(
                onClick = {
                    code = ""
                    vm.resetEmailStep()
                }
            ) {
                Text(stringResource(R.string.auth_change_email))
            }
        }
    }
}
