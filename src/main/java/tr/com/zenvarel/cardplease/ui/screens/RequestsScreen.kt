/*
 * Shows the user's incoming and outgoing card exchange requests in one lazy list, switched by a
 * tab row, and routes each action to the view model. Local state records which tab is shown and
 * which of three dialogs is open: a card choice for an approval, a report reason, or a confirm for
 * approving every pending incoming request. Every single approval goes through approve, which
 * skips the card dialog when the user has one card or none. RequestItem draws one request and only
 * passes button presses back through its callbacks.
 */
package tr.com.zenvarel.cardplease.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.data.model.ExchangeRequestDto
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel

/** The Requests tab: card requests, incoming and outgoing; a pending incoming one is approved, declined, blocked or reported. */
@Composable
fun RequestsScreen(state: AppUiState, vm: AppViewModel) {
    // False shows incoming requests, true outgoing. The same flag sets the selected tab index and
    // picks the list.
    var outgoing by remember { mutableStateOf(false) }
    var confirmAll by remember { mutableStateOf(false) }
    // The request id and approve mode waiting for the user to pick a card.
    var choosing by remember { mutableStateOf<Pair<String, String>?>(null) }
    // The user id being reported. Non-null opens the report dialog.
    var reporting by remember { mutableStateOf<String?>(null) }
    // Both toasts are resolved here during composition, because stringResource cannot be called
    // from the click lambdas that pass them on.
    val blockedToast = stringResource(R.string.requests_blocked_toast)
    val reportedToast = stringResource(R.string.requests_reported_toast)
    // Ids of incoming requests whose status is exactly "pending". These ids drive the approve-all
    // button, its dialog count and the bulk call. For example, three incoming requests with two
    // pending give two ids and show the button.
    val pendingIds = state.incomingRequests.filter { it.status == "pending" }.map { it.id }
    val list = if (outgoing) state.outgoingRequests else state.incomingRequests
    // With more than one card the user picks a card first. With one card its id is used directly,
    // and with none the id passed is null. For example, two cards open the chooser, while a single
    // card c1 approves at once with c1.
    val approve = { id: String, mode: String ->
        if (state.cards.size > 1) choosing = id to mode else vm.approveRequest(id, mode, state.cards.firstOrNull()?.id)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { TabTitle(stringResource(R.string.requests_title)) }
        item {
            // Index 0 is incoming and 1 is outgoing, matching the order of the two tabs.
            PrimaryTabRow(selectedTabIndex = if (outgoing) 1 else 0) {
                Tab(selected = !outgoing, onClick = { outgoing = false }, text = { Text(stringResource(R.string.requests_tab_incoming)) })
                Tab(selected = outgoing, onClick = { outgoing = true }, text = { Text(stringResource(R.string.requests_tab_outgoing)) })
            }
        }
        // Approve-all appears only on the incoming tab and only when at least two requests are
        // pending; with a single one, the row's own buttons suffice.
        if (!outgoing && pendingIds.size > 1) {
            item {
                OutlinedButton(onClick = { confirmAll = true }, modifier = Modifier.padding(horizontal = 16.dp), enabled = !state.isBusy) {
                    Text(stringResource(R.string.requests_approve_all))
                }
            }
        }
        // Each tab has its own empty message. It is shown as a list item, so the tabs stay
        // visible.
        if (list.isEmpty()) {
            item {
                Text(
                    text = stringResource(if (outgoing) R.string.requests_empty_outgoing else R.string.requests_empty_incoming),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Keyed by request id, so each row keeps its own remembered state, such as an open menu,
        // when the list changes. Only pending incoming requests get action buttons.
        items(list, key = { it.id }) { request ->
            RequestItem(
                request = request,
                actionable = !outgoing && request.status == "pending",
                isBusy = state.isBusy,
                onApprove = { mode -> approve(request.id, mode) },
                onDecline = { vm.declineRequest(request.id) },
                onBlock = { vm.blockUser(request.otherParty.userId, blockedToast) },
                onReport = { reporting = request.otherParty.userId }
            )
        }
    }

    // Card chooser. Cancel sits in the confirm slot, and picking a card closes the dialog before
    // approving with the saved id and mode.
    choosing?.let { (id, mode) ->
        AlertDialog(
            onDismissRequest = { choosing = null },
            confirmButton = {
                TextButton(onClick = { choosing = null }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.requests_select_card_title)) },
            text = {
                Column {
                    state.cards.forEach { card ->
                        TextButton(
                            onClick = {
                                choosing = null
                                vm.approveRequest(id, mode, card.id)
                            }
                        ) {
                            // A blank card label falls back to the full name on the card.
                            Text(card.label.ifBlank { card.fields.fullName })
                        }
                    }
                }
            }
        )
    }

    // The reason is remembered inside this block, so it is dropped when the dialog leaves
    // composition and starts empty for each new report.
    reporting?.let { userId ->
        var reason by remember { mutableStateOf("") }
        // Report stays disabled until the reason has a non-blank character, and the reason is
        // trimmed before it is sent.
        AlertDialog(
            onDismissRequest = { reporting = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        reporting = null
                        vm.reportUser(userId, reason.trim(), reportedToast)
                    },
                    enabled = reason.isNotBlank()
                ) {
                    Text(stringResource(R.string.requests_report))
                }
            },
            dismissButton = {
                TextButton(onClick = { reporting = null }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.requests_report)) },
            text = { OutlinedTextField(value = reason, onValueChange = { reason = it }, singleLine = true) }
        )
    }

    if (confirmAll) {
        // Sends pendingIds as captured in the composition that drew this dialog, so the count
        // shown matches the ids approved.
        AlertDialog(
            onDismissRequest = { confirmAll = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmAll = false
                        vm.bulkApprove(pendingIds)
                    }
                ) {
                    Text(stringResource(R.string.requests_approve_all))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmAll = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.requests_approve_all_title)) },
            text = { Text(stringResource(R.string.requests_approve_all_body, pendingIds.size)) }
        )
    }
}

/** One request: the other party as they describe themselves and as signed in, the card, channel, event and status. */
@Composable
private fun RequestItem(
    request: ExchangeRequestDto,
    actionable: Boolean,
    isBusy: Boolean,
    onApprove: (String) -> Unit,
    onDecline: () -> Unit,
    onBlock: () -> Unit,
    onReport: () -> Unit,
) {
    val party = request.otherParty
    // Whether this row's overflow menu is open. The state is separate for each row.
    var menu by remember { mutableStateOf(false) }
    OutlinedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = stringResource(R.string.requests_self_declared_label),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(text = party.selfDeclared.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Job title and company joined with a middle dot, skipping nulls. If only the company
            // is set, the line is just the company. If neither is set, the string is empty and no
            // line is drawn.
            val subtitle = listOfNotNull(party.selfDeclared.jobTitle, party.selfDeclared.company).joinToString(" · ")
            if (subtitle.isNotBlank()) Text(text = subtitle, style = MaterialTheme.typography.bodyMedium)
            // The signed-in identity: the verified e-mail, or the provider name when there is no
            // e-mail.
            Text(
                text = stringResource(R.string.requests_verified_label, party.verified.email ?: party.verified.provider),
                style = MaterialTheme.typography.bodySmall
            )
            // Card label and event name are left out when null. The channel part is always
            // present, e.g. label, channel and event give three parts joined by dots.
            Text(
                text = listOfNotNull(request.cardLabel, stringResource(R.string.requests_via_channel, request.channel), request.eventName)
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall
            )
            // Order matters: an approved offer is matched before the general approved case and
            // gets its own text. Any other status, including an unknown one, shows as pending.
            val status = when {
                request.kind == "offer" && request.status == "approved" -> R.string.requests_status_accepted_by_receiver
                request.status == "approved" -> R.string.requests_status_approved
                request.status == "declined" -> R.string.requests_status_declined
                else -> R.string.requests_status_pending
            }
            // The status, plus the reciprocal badge when set. For example, an approved reciprocal
            // request shows both parts joined by a dot.
            Text(
                text = listOfNotNull(
                    stringResource(status),
                    if (request.reciprocal) stringResource(R.string.requests_reciprocal_badge) else null
                ).joinToString(" · "),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
            // Buttons appear only on actionable rows, and every one of them is disabled while the
            // view model is busy.
            if (actionable) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                    // The two approve buttons differ only in the mode string passed up: "send" or
                    // "send_and_request".
                    Button(onClick = { onApprove("send") }, enabled = !isBusy) {
                        Text(stringResource(R.string.requests_approve_send))
                    }
                    OutlinedButton(onClick = { onApprove("send_and_request") }, enabled = !isBusy) {
                        Text(stringResource(R.string.requests_approve_send_and_request))
                    }
                    TextButton(onClick = onDecline, enabled = !isBusy) {
                        Text(stringResource(R.string.requests_decline))
                    }
                    Box {
                        IconButton(onClick = { menu = true }, enabled = !isBusy) {
                            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.requests_more_actions))
                        }
                        // Each menu item closes the menu before running its action.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.requests_block)) },
                                onClick = {
                                    menu = false
                                    onBlock()
                                }
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.requests_report)) },
                                onClick = {
                                    menu = false
                                    onReport()
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
