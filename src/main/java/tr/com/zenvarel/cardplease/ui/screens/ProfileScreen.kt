/*
 * Renders the Profile tab as one scrolling column of actions, each of which calls AppViewModel.
 * Account deletion goes through a confirmation dialog first. The only local state is whether that
 * dialog is open.
 */
package tr.com.zenvarel.cardplease.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel

/** The Profile tab: the user's name, the app language, a refresh, sign out and account deletion. */
@Composable
fun ProfileScreen(state: AppUiState, vm: AppViewModel) {
    // Plain remember holds this flag across recompositions but not across activity recreation.
    var confirmDelete by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TabTitle(stringResource(R.string.profile_title), Modifier)
        // Without a user, the name line is still drawn, but empty.
        Text(text = state.user?.displayName.orEmpty(), style = MaterialTheme.typography.titleLarge)
        Text(text = stringResource(R.string.profile_language_label), style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected only when languageOverride equals its code exactly. A stored code
            // outside these three leaves every chip unselected, and a tap passes the chip's code
            // straight to setLanguageOverride.
            listOf(
                "" to R.string.profile_language_system,
                "en" to R.string.profile_language_en,
                "tr" to R.string.profile_language_tr,
            ).forEach { (lang, label) ->
                FilterChip(
                    selected = state.languageOverride == lang,
                    onClick = { vm.setLanguageOverride(lang) },
                    label = { Text(stringResource(label)) }
                )
            }
        }
        // This button depends on isRefreshing rather than isBusy. A refresh can therefore start
        // while another action is busy, but the button stays disabled while a refresh is running.
        OutlinedButton(
            onClick = { vm.refreshAllData(userInitiated = true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isRefreshing
        ) {
            Text(stringResource(R.string.action_refresh))
        }
        OutlinedButton(onClick = vm::signOut, modifier = Modifier.fillMaxWidth(), enabled = !state.isBusy) {
            Text(stringResource(R.string.auth_sign_out))
        }
        // This only opens the confirmation dialog. Nothing is deleted until its confirm button is
        // pressed.
        TextButton(onClick = { confirmDelete = true }, enabled = !state.isBusy) {
            Text(stringResource(R.string.auth_delete_account), color = MaterialTheme.colorScheme.error)
        }
    }

    if (confirmDelete) {
        // Confirm hides the dialog before calling deleteAccount. Cancel and outside taps only hide
        // it.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        vm.deleteAccount()
                    }
                ) {
                    Text(stringResource(R.string.auth_delete_account), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.auth_delete_account_title)) },
            text = { Text(stringResource(R.string.auth_delete_account_body)) }
        )
    }
}
