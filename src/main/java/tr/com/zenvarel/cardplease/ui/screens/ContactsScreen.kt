package tr.com.zenvarel.cardplease.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.data.model.ContactSummary
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel
import tr.com.zenvarel.cardplease.ui.components.CardUpdateDiffCard

/** The Contacts tab: the received cards; an opened contact shows its pending update. */
@Composable
fun ContactsScreen(state: AppUiState, vm: AppViewModel) {
    val detail = state.activeContactDetail
    if (detail != null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TextButton(onClick = vm::closeContactDetail) {
                Text(stringResource(R.string.contacts_detail_back))
            }
            Text(
                text = detail.contact.fields.fullName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            val pending = detail.pendingUpdate
            if (pending != null) {
                CardUpdateDiffCard(
                    acceptedVersionNo = detail.contact.acceptedVersionNo,
                    pendingVersionNo = pending.versionNo,
                    oldFields = detail.contact.fields,
                    newFields = pending.fields,
                    fieldCatalog = state.config.fieldCatalog,
                    locale = vm.effectiveLocale(),
                    isBusy = state.isBusy,
                    onAcceptUpdate = { vm.acceptContactUpdate(detail.contact.grantId) },
                    onDeclineUpdate = { vm.declineContactUpdate(detail.contact.grantId) }
                )
            }
        }
        return
    }

    val contacts = state.contacts
    val contactContent = ContactItemContent(contacts, state, vm::openContactDetail)
    // ItemKeyLookup is typed (Int) -> Any?, while LazyColumn wants non-null keys: a grantId never
    // is null.
    @Suppress("UNCHECKED_CAST")
    val contactKeys = ItemKeyLookup(ContactKey, contacts) as (Int) -> Any
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { TabTitle(stringResource(R.string.contacts_title)) }
        // The expanded form of items(contacts, key = { it.grantId }) { ... }.
        items(
            count = contacts.size,
            key = contactKeys,
            contentType = ItemContentTypeLookup(NullItemContentType, contacts)
        ) { index ->
            contactContent.Content(this, index)
        }
    }
}

private val ContactKey: (Any?) -> Any? = { (it as ContactSummary).grantId }
