/*
 * Builds the Live tab, which switches between a broadcast part and a nearby part using two chips;
 * the choice is saveable. Both parts receive the same locate function, which takes a callback for
 * a Location. The broadcast part calls it only for location sessions, and the nearby part calls it
 * for its scan. The broadcast part takes its durations, radii and location support from
 * state.config and the user's plan. It keeps the form in saveable state and falls back to the
 * first offered option when a saved choice is no longer offered. A stats dialog appears over the
 * tab whenever the state holds session stats.
 */
package tr.com.zenvarel.cardplease.ui.screens

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.data.model.CardPreview
import tr.com.zenvarel.cardplease.data.model.ShareSessionDto
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel

/** The Live tab: share sessions and nearby cards. */
@Composable
fun LiveScreen(state: AppUiState, vm: AppViewModel) {
    // rememberSaveable keeps the chosen part across configuration changes.
    var nearby by rememberSaveable { mutableStateOf(false) }
    // Resolved here so that the failure lambda passed to rememberCurrentLocation can hand the text
    // to vm.showError without calling stringResource itself.
    val locationNeeded = stringResource(R.string.sessions_location_needed)
    val locate = rememberCurrentLocation { vm.showError(locationNeeded) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TabTitle(stringResource(R.string.sessions_title), Modifier)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = !nearby,
                onClick = { nearby = false },
                label = { Text(stringResource(R.string.sessions_tab_broadcast)) }
            )
            FilterChip(
                selected = nearby,
                onClick = { nearby = true },
                label = { Text(stringResource(R.string.sessions_tab_nearby)) }
            )
        }
        if (nearby) NearbyPart(state, vm, locate) else BroadcastPart(state, vm, locate)
    }

    // The dialog shows whenever activeSessionStats is non-null. Both the close button and an
    // outside tap call closeSessionStats.
    state.activeSessionStats?.let { stats ->
        AlertDialog(
            onDismissRequest = vm::closeSessionStats,
            confirmButton = {
                TextButton(onClick = vm::closeSessionStats) { Text(stringResource(R.string.action_close)) }
            },
            title = { Text(stringResource(R.string.sessions_stats_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    stats.eventName?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                    Text(stringResource(R.string.sessions_stat_views, stats.stats.views))
                    Text(stringResource(R.string.sessions_stat_requests, stats.stats.requests))
                    Text(stringResource(R.string.sessions_stat_approvals, stats.stats.approvals))
                    Text(stringResource(R.string.sessions_stat_exchanges, stats.stats.exchanges))
                    Text(stringResource(R.string.sessions_stat_received_back, stats.stats.receivedBack))
                    Text(stringResource(R.string.sessions_approved_people), style = MaterialTheme.typography.labelLarge)
                    // An empty recipient list shows a placeholder line under the heading instead
                    // of nothing.
                    if (stats.approvedRecipients.isEmpty()) {
                        Text(stringResource(R.string.sessions_approved_empty))
                    }
                    // Null parts are dropped here, but blank ones are kept; PreviewLines removes
                    // blanks as well.
                    stats.approvedRecipients.forEach { person ->
                        Text(listOfNotNull(person.displayName, person.jobTitle, person.company).joinToString(" · "))
                    }
                }
            }
        )
    }
}

/** The start form and the user's sessions. */
@Composable
private fun BroadcastPart(state: AppUiState, vm: AppViewModel, locate: ((Location) -> Unit) -> Unit) {
    val planId = state.user?.planId
    // Location support and the maximum radius both depend on the plan. A null planId is passed on
    // as it is.
    val canLocate = state.config.supportsLocationBroadcast(planId)
    val durations = state.config.locationDurationOptionsSec()
    val maxRadius = state.config.locationMaxRadiusM(planId)
    // A null maximum keeps every radius option. For example, options 100, 500 and 1000 with a
    // maximum of 500 leave 100 and 500.
    val radii = state.config.locationRadiusOptionsM().filter { maxRadius == null || it <= maxRadius }
    // The form fields are saveable, so a rotation keeps a half-filled form. A null duration or
    // radius means no explicit choice has been made yet.
    var cardId by rememberSaveable { mutableStateOf<String?>(null) }
    var eventName by rememberSaveable { mutableStateOf("") }
    var qr by rememberSaveable { mutableStateOf(true) }
    var location by rememberSaveable { mutableStateOf(false) }
    var duration by rememberSaveable { mutableStateOf<Int?>(null) }
    var radius by rememberSaveable { mutableStateOf<Int?>(null) }

    TabTitle(stringResource(R.string.sessions_start_cta), Modifier)
    // A missing or stale card id falls back to the first card, so one card is always selected
    // while any exist.
    val card = state.cards.firstOrNull { it.id == cardId } ?: state.cards.firstOrNull()
    if (card == null) {
        Text(stringResource(R.string.sessions_no_cards_hint))
    } else {
        // A saved location toggle counts only when the plan allows location. If support is lost,
        // the channel is dropped without further notice.
        val withLocation = location && canLocate
        // A saved duration or radius that is no longer offered falls back to the first option. If
        // no options are offered at all, the value is null, which keeps the start button disabled.
        val chosenDuration = duration?.takeIf { it in durations } ?: durations.firstOrNull()
        val chosenRadius = radius?.takeIf { it in radii } ?: radii.firstOrNull()
        Label(R.string.sessions_card_picker)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.cards.forEach {
                // A tap stores only the id. The card shown as selected is recomputed from that id
                // above.
                FilterChip(selected = it == card, onClick = { cardId = it.id }, label = { Text(it.label) })
            }
        }
        OutlinedTextField(
            value = eventName,
            onValueChange = { eventName = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.sessions_event_name_label)) },
            placeholder = { Text(stringResource(R.string.sessions_event_name_hint)) },
            singleLine = true
        )
        Label(R.string.sessions_channels_label)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = qr, onClick = { qr = !qr }, label = { Text(stringResource(R.string.sessions_channel_qr)) })
            // The location chip is offered only when the plan supports location. Otherwise a hint
            // line is shown below the chips.
            if (canLocate) {
                FilterChip(
                    selected = location,
                    onClick = { location = !location },
                    label = { Text(stringResource(R.string.sessions_channel_location)) }
                )
            }
        }
        if (!canLocate) Text(stringResource(R.string.sessions_location_pro_hint))
        Label(R.string.sessions_duration_label)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Durations are stored in seconds and labelled in minutes by integer division. For
            // example, 900 shows "15" and 3600 shows "60".
            durations.forEach { sec ->
                FilterChip(selected = sec == chosenDuration, onClick = { duration = sec }, label = { Text("${sec / 60}") })
            }
        }
        // The radius picker appears only for a location session. A QR-only session sends no
        // radius.
        if (withLocation) {
            Label(R.string.sessions_radius_label)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                radii.forEach { m ->
                    FilterChip(selected = m == chosenRadius, onClick = { radius = m }, label = { Text("$m") })
                }
            }
        }
        // These are the channel names passed to createShareSession. For example, QR on with
        // location off gives ["qr"]. Both off gives an empty list, which disables the button.
        val channels = listOfNotNull("qr".takeIf { qr }, "location".takeIf { withLocation })
        // The !! on chosenDuration holds because the button is enabled only when chosenDuration is
        // non-null. For a location session, chosenRadius must also be non-null.
        Button(
            onClick = {
                val onDone = { eventName = "" }
                if (withLocation) {
                    // A location session is created only after locate delivers a position, whose
                    // latitude and longitude are sent along. onDone clears the event name for the
                    // next session.
                    locate { here ->
                        vm.createShareSession(
                            card.id, eventName, channels, chosenDuration!!, chosenRadius, here.latitude, here.longitude, onDone
                        )
                    }
                } else {
                    // A QR-only session names onDone and leaves out the radius and coordinates.
                    vm.createShareSession(card.id, eventName, channels, chosenDuration!!, onDone = onDone)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isBusy && channels.isNotEmpty() && chosenDuration != null && (!withLocation || chosenRadius != null)
        ) {
            Text(stringResource(R.string.sessions_start_button))
        }
    }

    // The session list follows the form whether or not the user has any card.
    if (state.sessions.isEmpty()) {
        Text(stringResource(R.string.sessions_empty_title), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.sessions_empty_body))
    }
    state.sessions.forEach { SessionItem(it, state.isBusy, vm) }
}

@Composable
private fun SessionItem(session: ShareSessionDto, busy: Boolean, vm: AppViewModel) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A null event name falls back to the card label. An empty event name is shown as it
            // is.
            Text(session.eventName ?: session.cardLabel, style = MaterialTheme.typography.titleSmall)
            // Only "active" and "ended" have their own badge. Any other status, unknown ones
            // included, shows the expired badge.
            val badge = when (session.status) {
                "active" -> R.string.sessions_active_badge
                "ended" -> R.string.sessions_ended_badge
                else -> R.string.sessions_expired_badge
            }
            Text(stringResource(badge), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            Text(session.shareCode)
            Text(session.shareUrl, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only active sessions offer a stop button. The stats button is shown for every
                // status.
                if (session.status == "active") {
                    OutlinedButton(onClick = { vm.endShareSession(session.id) }, enabled = !busy) {
                        Text(stringResource(R.string.sessions_stop_button))
                    }
                }
                TextButton(onClick = { vm.openSessionStats(session.id) }, enabled = !busy) {
                    Text(stringResource(R.string.sessions_view_stats))
                }
            }
        }
    }
}

/** The nearby scan and its finds, then a code or link typed in. */
@Composable
private fun NearbyPart(state: AppUiState, vm: AppViewModel, locate: ((Location) -> Unit) -> Unit) {
    var input by rememberSaveable { mutableStateOf("") }
    // Resolved during composition so the request button's click handler can pass it to the view
    // model.
    val requestSent = stringResource(R.string.nearby_request_sent)

    TabTitle(stringResource(R.string.nearby_location_section), Modifier)
    Text(stringResource(R.string.nearby_location_note), style = MaterialTheme.typography.bodySmall)
    // The scan call runs only once locate supplies a position. The list below reads
    // state.nearbyLocationBroadcasts.
    Button(
        onClick = { locate { here -> vm.scanNearbyLocation(here.latitude, here.longitude) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.isBusy
    ) {
        Text(stringResource(R.string.nearby_location_scan))
    }
    if (state.nearbyLocationBroadcasts.isEmpty()) Text(stringResource(R.string.nearby_empty))
    state.nearbyLocationBroadcasts.forEach { item ->
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                item.eventName?.let { Text(it, style = MaterialTheme.typography.labelLarge) }
                PreviewLines(item.preview)
                // The in-range line is an extra note. The request button is offered for every
                // listed broadcast, whether in range or not.
                if (item.inRange) {
                    Text(stringResource(R.string.nearby_in_range), color = MaterialTheme.colorScheme.primary)
                }
                // Requests the card through the "location" channel, using this find's session id.
                OutlinedButton(
                    onClick = { vm.requestCardFromSession(item.sessionId, "location", requestSent) },
                    enabled = !state.isBusy
                ) {
                    Text(stringResource(R.string.preview_request_card))
                }
            }
        }
    }

    TabTitle(stringResource(R.string.qr_scan_title), Modifier)
    OutlinedTextField(
        value = input,
        onValueChange = { input = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.qr_scan_manual_hint)) },
        singleLine = true
    )
    // The typed text is passed exactly as entered. Only blank input is blocked.
    Button(
        onClick = { vm.previewShareCode(input) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.isBusy && input.isNotBlank()
    ) {
        Text(stringResource(R.string.qr_scan_lookup))
    }
}

/** A card's name, then its title and company. */
@Composable
internal fun PreviewLines(preview: CardPreview) {
    Text(preview.displayName, style = MaterialTheme.typography.titleMedium)
    // Blank parts are removed, and the line is left out when none remain. For example, a preview
    // with only a company shows that company alone.
    listOfNotNull(preview.jobTitle, preview.company).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let {
        Text(it.joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Draws a section label from a string resource id in the labelLarge style.
 */
@Composable
private fun Label(id: Int) {
    Text(stringResource(id), style = MaterialTheme.typography.labelLarge)
}
