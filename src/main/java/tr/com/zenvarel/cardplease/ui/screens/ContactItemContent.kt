/*
 * Renders one contact row of a lazy list from the item at an index, with a resolved language and a
 * remembered open action.
 */
package tr.com.zenvarel.cardplease.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale
import tr.com.zenvarel.cardplease.data.model.ContactSummary
import tr.com.zenvarel.cardplease.ui.AppUiState

internal class ContactItemContent(
    private val items: List<Any?>,
    private val state: AppUiState,
    private val onOpenContact: (String) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val contact = items[index] as ContactSummary
        val catalog = state.config.fieldCatalog
        // A blank override falls back to the device language, then to "en"; override "" with
        // device "tr" gives "tr".
        val language = state.languageOverride.ifBlank { Locale.getDefault().language.ifBlank { "en" } }
        // Keyed so one action object survives recomposition until the callback or the contact
        // changes.
        val openContact = remember(onOpenContact, contact) { ContactOpenAction(onOpenContact, contact) }
        ContactDirectoryRow(
            contact,
            catalog,
            language,
            openContact
        )
    }
}
