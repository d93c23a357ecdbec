/*
 * Shows the user's cards in a scrolling list, and each card action uses a remembered state slot. A
 * nullable slot (the card edited, shared, mailed or deleted, or the grant revoked) opens its
 * dialog when set and closes it when reset to null. While editorOpen is true, only CardEditor
 * renders, and closing the editor flips that flag back. Actions pass card ids and strings resolved
 * in advance to AppViewModel. The card list and the shared card's holders are read back from
 * AppUiState.
 */
package tr.com.zenvarel.cardplease.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.data.model.CardDto
import tr.com.zenvarel.cardplease.data.model.CardGrantItem
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel
import tr.com.zenvarel.cardplease.ui.components.DigitalBusinessCardSurface

/**
 * The Cards tab: the user's own cards with their actions (edit, share, e-mail, holders, notify,
 * delete), a new personal card or a company code. The editor replaces the list while it is open.
 */
@Composable
fun CardsScreen(state: AppUiState, vm: AppViewModel) {
    val context = LocalContext.current
    // A null value means a new card. That is why a separate flag says whether the editor is open.
    var editorOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<CardDto?>(null) }
    // Holds the id rather than the card, so the share dialog looks up the current card in
    // state.cards and picks up a rotated code.
    var sharing by remember { mutableStateOf<String?>(null) }
    var mailing by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<CardDto?>(null) }
    var revoking by remember { mutableStateOf<CardGrantItem?>(null) }
    var addingCompany by remember { mutableStateOf(false) }

    // Returning early also keeps every dialog below out of composition while the editor is up.
    if (editorOpen) {
        CardEditor(state, vm, editing) { editorOpen = false }
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            TabTitle(stringResource(R.string.cards_title))
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // editing is cleared first so the editor starts a new card rather than reopening
                // the last one edited.
                OutlinedButton(onClick = { editing = null; editorOpen = true }) {
                    Text(stringResource(R.string.cards_add_personal))
                }
                OutlinedButton(onClick = { addingCompany = true }) { Text(stringResource(R.string.cards_add_company)) }
            }
        }
        // The add buttons stay above this message, so a user with no cards can still create or
        // activate one.
        if (state.cards.isEmpty()) {
            item {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.cards_empty_title), style = MaterialTheme.typography.titleSmall)
                    Text(stringResource(R.string.cards_empty_body), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // Keys keep each item tied to its card id. colorIndex follows the list position, so a
        // card's color changes when a card above it is removed.
        itemsIndexed(state.cards, key = { _, card -> card.id }) { index, card ->
            Column(Modifier.padding(horizontal = 16.dp)) {
                DigitalBusinessCardSurface(
                    card = card,
                    colorIndex = index,
                    versionText = stringResource(R.string.cards_version_badge, card.currentVersionNo),
                    verifiedText = stringResource(R.string.cards_verified_badge)
                )
                if (card.hasUnnotifiedChanges) {
                    Text(stringResource(R.string.cards_unnotified_changes), style = MaterialTheme.typography.bodySmall)
                }
                FlowRow(verticalArrangement = Arrangement.Center) {
                    TextButton(onClick = { editing = card; editorOpen = true }) { Text(stringResource(R.string.cards_edit)) }
                    TextButton(onClick = { sharing = card.id }) { Text(stringResource(R.string.cards_share_link)) }
                    TextButton(onClick = { mailing = card.id }) { Text(stringResource(R.string.cards_email_offer)) }
                    if (card.hasUnnotifiedChanges) {
                        // notifyCardHolders is passed a lambda that turns the number it receives
                        // into toast text: 0 picks the zero message, and any other number is
                        // formatted into the counted one. context.getString is used because the
                        // lambda runs outside composition.
                        TextButton(onClick = {
                            vm.notifyCardHolders(card.id) { n ->
                                if (n == 0) context.getString(R.string.cards_notified_zero_toast)
                                else context.getString(R.string.cards_notified_toast, n)
                            }
                        }) { Text(stringResource(R.string.cards_notify_holders)) }
                    }
                    // One button covers both cases, and both confirm through deleteCard; only the
                    // texts differ.
                    TextButton(onClick = { deleting = card }) {
                        Text(stringResource(if (card.isDeactivated) R.string.cards_remove_deactivated else R.string.cards_delete))
                    }
                }
            }
        }
    }

    // Null when nothing is shared or the id has left the list, for example after a deletion.
    // Either way the share dialog does not show.
    val shared = state.cards.firstOrNull { it.id == sharing }
    // The holders load once per opening; the revoke question hides the dialog but keeps it open.
    if (shared != null) LaunchedEffect(shared.id) { vm.loadCardGrants(shared.id) }
    if (shared != null && revoking == null) {
        AlertDialog(
            onDismissRequest = { sharing = null },
            confirmButton = { TextButton(onClick = { sharing = null }) { Text(stringResource(R.string.action_close)) } },
            title = { Text(shared.label.ifBlank { shared.fields.fullName }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SelectionContainer {
                        Column {
                            Text(shared.shareCode, style = MaterialTheme.typography.titleLarge)
                            Text(shared.shareUrl)
                        }
                    }
                    Text(stringResource(R.string.cards_link_hint), style = MaterialTheme.typography.bodySmall)
                    // Because shared is looked up by id, the new code appears once the state holds
                    // it.
                    TextButton(onClick = { vm.rotateShareCode(shared.id) }) { Text(stringResource(R.string.cards_rotate_code)) }
                    // The count and rows come from state.activeCardGrants, which loadCardGrants is
                    // asked to fill for this card.
                    Text(stringResource(R.string.cards_holders_count, state.activeCardGrants.size))
                    state.activeCardGrants.forEach { grant ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(grant.recipientDisplayName, Modifier.weight(1f))
                            TextButton(onClick = { revoking = grant }) { Text(stringResource(R.string.contacts_revoke)) }
                        }
                    }
                }
            }
        )
    }

    // Confirming clears revoking, which brings the share dialog back. It then calls revokeGrant
    // with the card id still in sharing, and sends nothing if sharing is null.
    revoking?.let { grant ->
        AlertDialog(
            onDismissRequest = { revoking = null },
            confirmButton = {
                TextButton(onClick = {
                    revoking = null
                    sharing?.let { vm.revokeGrant(grant.grantId, it) }
                }) { Text(stringResource(R.string.contacts_revoke)) }
            },
            dismissButton = { TextButton(onClick = { revoking = null }) { Text(stringResource(R.string.action_cancel)) } },
            text = { Text(stringResource(R.string.contacts_revoke_confirm, grant.recipientDisplayName)) }
        )
    }

    // email is remembered inside this block, so it starts empty each time the dialog opens. The
    // sent message is resolved here and passed to sendEmailOffer as text.
    mailing?.let { cardId ->
        var email by remember { mutableStateOf("") }
        val sent = stringResource(R.string.cards_email_offer_sent)
        AlertDialog(
            onDismissRequest = { mailing = null },
            confirmButton = {
                TextButton(onClick = {
                    mailing = null
                    vm.sendEmailOffer(cardId, email, sent)
                }, enabled = email.isNotBlank()) { Text(stringResource(R.string.cards_email_offer_send)) }
            },
            dismissButton = { TextButton(onClick = { mailing = null }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.cards_email_offer_title)) },
            text = {
                OutlinedTextField(email, { email = it }, label = { Text(stringResource(R.string.cards_email_offer_hint)) }, singleLine = true)
            }
        )
    }

    // The button and message change when the company card is deactivated.
    deleting?.let { card ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    vm.deleteCard(card.id)
                }) {
                    // The error color marks the confirm action as destructive.
                    Text(
                        stringResource(if (card.isDeactivated) R.string.cards_remove_deactivated else R.string.cards_delete),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(stringResource(R.string.action_cancel)) } },
            text = {
                Text(stringResource(if (card.isDeactivated) R.string.cards_remove_deactivated_confirm else R.string.cards_delete_confirm))
            }
        )
    }

    // code starts empty on each opening. Both toast strings are resolved here so
    // activateCompanyCard can show either. The dialog closes from the confirm button only when
    // activateCompanyCard calls back; until then it stays open.
    if (addingCompany) {
        var code by remember { mutableStateOf("") }
        val verified = stringResource(R.string.cards_company_activated_toast)
        val awaiting = stringResource(R.string.cards_company_awaiting_toast)
        AlertDialog(
            onDismissRequest = { addingCompany = false },
            confirmButton = {
                TextButton(
                    onClick = { vm.activateCompanyCard(code, verified, awaiting) { addingCompany = false } },
                    enabled = code.isNotBlank() && !state.isBusy
                ) { Text(stringResource(R.string.cards_activate_cta)) }
            },
            dismissButton = { TextButton(onClick = { addingCompany = false }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.cards_add_company_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.cards_add_company_body))
                    OutlinedTextField(code, { code = it }, label = { Text(stringResource(R.string.cards_activation_code_label)) }, singleLine = true)
                }
            }
        )
    }
}

/** A company card its company has switched off; it can only be removed. */
private val CardDto.isDeactivated: Boolean get() = kind == "company" && status == "deactivated"
