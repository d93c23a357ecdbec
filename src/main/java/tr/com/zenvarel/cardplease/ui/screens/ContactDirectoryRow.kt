/*
 * Draws one tappable row of the contacts list from a ContactSummary: a monogram avatar, the full
 * name, a subtitle joined from job title and company, and, while an update is pending, a notice
 * plus the changed field keys turned into labels through the catalog and language. The row only
 * reads its inputs and reports taps through onClick. All state stays with the caller.
 */
package tr.com.zenvarel.cardplease.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.data.model.ContactSummary
import tr.com.zenvarel.cardplease.data.model.FieldCatalogItem
import tr.com.zenvarel.cardplease.ui.components.AvatarMonogram
import tr.com.zenvarel.cardplease.ui.components.localizedFieldKeyLabel

/**
 * One contacts-list row: avatar, name, and job title · company, and on a pending update the labels of
 * the changed fields in [language]; a tap opens the contact.
 */
@Composable
internal fun ContactDirectoryRow(
    contact: ContactSummary,
    catalog: List<FieldCatalogItem>,
    language: String,
    onClick: () -> Unit,
) {
    // The clickable comes before the padding, so taps on the padded margin also reach onClick, not
    // just taps on the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar gets the same full name as the title line, plus the photo URL, which may be
        // null.
        AvatarMonogram(name = contact.fields.fullName, photoUrl = contact.fields.photoUrl)
        // Weight 1 gives the text column all the width left after the avatar, so long lines are
        // cut with an ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = contact.fields.fullName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Null and blank parts are dropped, as on the card face.
            val subtitle = listOfNotNull(contact.fields.jobTitle, contact.fields.company).filter { it.isNotBlank() }.joinToString(" · ")
            // If both parts are missing or blank, the subtitle is empty and no line is drawn, so
            // no gap appears under the name. For example, job title "Designer" with company
            // "Studio" gives "Designer · Studio", and with a blank company gives just "Designer".
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (contact.hasPendingUpdate) {
                // The context is read here, during composition, because localizedFieldKeyLabel
                // needs it for the join below.
                val context = LocalContext.current
                Text(
                    text = stringResource(R.string.contacts_update_available),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.tertiary
                )
                // Each changed field key becomes its label under the same catalog and language,
                // and the labels are joined with ", ". Two keys give two labels separated by a
                // comma.
                val changed = contact.pendingChangedFields.joinToString(", ") { localizedFieldKeyLabel(context, it, catalog, language) }
                // An update with no listed changed fields shows only the notice line.
                if (changed.isNotEmpty()) {
                    Text(
                        text = changed,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
