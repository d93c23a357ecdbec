/*
 * Compares an accepted and a pending version of a card's fields and shows the differences as a
 * card with accept and decline buttons. computeCardFieldDiffs walks the photo, the scalar fields,
 * the phone and email lists, website, address, location, social links, catalog fields and custom
 * fields in a fixed order. It turns each real change into a TextChange or a PhotoChange, and that
 * order is also the display order. Blank or whitespace-only values are normalized to null, so they
 * never count as changes. CardUpdateDiffCard memoizes that list, sends each item to TextChangeRow
 * or PhotoChangeRow with dividers between rows, and passes the button callbacks through unchanged.
 */
package tr.com.zenvarel.cardplease.ui.components

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.data.model.CardFields
import tr.com.zenvarel.cardplease.data.model.CardLocation
import tr.com.zenvarel.cardplease.data.model.FieldCatalogItem
import tr.com.zenvarel.cardplease.data.model.LabeledValue
import java.util.Locale
import kotlin.math.abs

/** Resolve a catalog-field key to its localized human label.
 *
 * Well-known keys map to the same `field_name_*` strings the Fields editor uses,
 * so the diff card reads identically to the rest of the app. Anything else is
 * read straight off the local catalog row. The snake_case beautify is a
 * last-resort fallback for a key that isn't in the local catalog.
 */
fun localizedFieldKeyLabel(
    context: Context,
    key: String,
    fieldCatalog: List<FieldCatalogItem>,
    locale: String,
): String = when (key) {
    "full_name" -> context.getString(R.string.field_name_full_name)
    "job_title" -> context.getString(R.string.field_name_job_title)
    "company" -> context.getString(R.string.field_name_company)
    "phones" -> context.getString(R.string.field_name_phone)
    "emails" -> context.getString(R.string.field_name_email)
    "website" -> context.getString(R.string.field_name_website)
    "address" -> context.getString(R.string.field_name_address)
    "location" -> context.getString(R.string.field_name_location)
    "social_links" -> context.getString(R.string.field_name_social)
    "custom_fields" -> context.getString(R.string.field_name_custom)
    "photo_url" -> context.getString(R.string.field_name_photo)
    else ->
        fieldCatalog.find { it.key == key }?.localizedLabel(locale)
            ?: key.replace('_', ' ').replaceFirstChar {
                // Last-resort prettifier, used when the catalog lookup yields nothing: underscores
                // become spaces and only the first character is title-cased, so "blood_type"
                // becomes "Blood type".
                if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
            }
}

/**
 * Trims, then maps an empty result to null, so null, "" and "   " all compare equal; " Ada "
 * becomes "Ada".
 */
private fun String?.norm(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Two missing locations count as the same, and exactly one missing counts as a change. Coordinates
 * within 1e-6 of each other are treated as equal, so tiny floating-point drift is not reported.
 * Labels are compared after norm, so a null label equals a blank one.
 */
private fun sameLocation(a: CardLocation?, b: CardLocation?): Boolean {
    if (a == null && b == null) return true
    if (a == null || b == null) return false
    return abs(a.latitude - b.latitude) < 1e-6 &&
        abs(a.longitude - b.longitude) < 1e-6 &&
        a.label.norm() == b.label.norm()
}

/**
 * Match labeled rows by label (case-insensitive) and normalized value.
 * Rows unchanged on both sides are ignored; rows sharing a label are paired
 * as old → new, and a single leftover old/new pair is shown as one change.
 */
private fun diffLabeledList(
    baseLabel: String,
    oldList: List<LabeledValue>,
    newList: List<LabeledValue>,
    /** Social / custom lists: prefer the network or field name over generic "Social". */
    useItemLabelAsPrimary: Boolean = false,
): List<CardFieldDiff.TextChange> {
    // Drops rows whose value is blank and trims labels and values, keeping the original order, so
    // the passes below work only on meaningful rows.
    val oldL = oldList.mapNotNull { item -> item.value.norm()?.let { LabeledValue(item.label.trim(), it) } }
    val newL = newList.mapNotNull { item -> item.value.norm()?.let { LabeledValue(item.label.trim(), it) } }
    // Short-circuit when the normalized lists compare equal element by element in order; a pure
    // reordering still falls through to the passes, which then report nothing.
    if (oldL == newL) return emptyList()

    val changes = mutableListOf<CardFieldDiff.TextChange>()
    // First pass: each new row consumes at most one old row with the same label (ignoring case)
    // and the same value. Duplicates therefore pair one-to-one, and unchanged rows disappear from
    // both sides.
    val remainingOld = oldL.toMutableList()
    val remainingNew = mutableListOf<LabeledValue>()

    for (n in newL) {
        val exact = remainingOld.indexOfFirst { it.label.equals(n.label, ignoreCase = true) && it.value == n.value }
        if (exact >= 0) remainingOld.removeAt(exact) else remainingNew.add(n)
    }

    // Second pass: a new row with no exact match takes the first remaining old row that has the
    // same label and becomes an edit of it, for example Phone · Work "555-1" → "555-2".
    val afterLabelPass = mutableListOf<LabeledValue>()
    for (n in remainingNew) {
        val idx = remainingOld.indexOfFirst { it.label.equals(n.label, ignoreCase = true) }
        if (idx >= 0) {
            val old = remainingOld.removeAt(idx)
            changes.add(
                CardFieldDiff.TextChange(
                    formatTitle(baseLabel, useItemLabelAsPrimary, n.label),
                    old.value,
                    n.value,
                ),
            )
        } else {
            afterLabelPass.add(n)
        }
    }

    // If exactly one old and one new row are left, they are shown as one edit under the base title
    // rather than as one removal and one addition. A side's label is prefixed only when it is
    // non-blank and differs from the other side's label. For example, a blank old label with
    // "555-1" and a new "Work" label with "555-2" give "555-1" → "Work: 555-2".
    if (remainingOld.size == 1 && afterLabelPass.size == 1) {
        val old = remainingOld.removeAt(0)
        val n = afterLabelPass.removeAt(0)
        val oldDisplay =
            if (old.label.isNotBlank() && !old.label.equals(n.label, ignoreCase = true)) {
                "${old.label}: ${old.value}"
            } else {
                old.value
            }
        val newDisplay =
            if (n.label.isNotBlank() && !old.label.equals(n.label, ignoreCase = true)) {
                "${n.label}: ${n.value}"
            } else {
                n.value
            }
        changes.add(CardFieldDiff.TextChange(baseLabel, oldDisplay, newDisplay))
        return changes
    }

    // Otherwise every leftover new row becomes an addition (old value null), and every leftover
    // old row becomes a removal after them, so additions always come before removals.
    for (n in afterLabelPass) {
        changes.add(
            CardFieldDiff.TextChange(
                formatTitle(baseLabel, useItemLabelAsPrimary, n.label),
                null,
                n.value,
            ),
        )
    }
    for (o in remainingOld) {
        changes.add(
            CardFieldDiff.TextChange(
                formatTitle(baseLabel, useItemLabelAsPrimary, o.label),
                o.value,
                null,
            ),
        )
    }
    return changes
}

/**
 * A blank item label falls back to the base label. In primary mode the item label stands alone,
 * such as "LinkedIn". Otherwise it is appended, as in "Phone · Work", unless it equals the base
 * label ignoring case, so "phone" collapses to "Phone".
 */
private fun formatTitle(baseLabel: String, useItemLabelAsPrimary: Boolean, itemLabel: String): String {
    val trimmed = itemLabel.trim()
    if (trimmed.isEmpty()) return baseLabel
    return if (useItemLabelAsPrimary) {
        trimmed
    } else {
        if (trimmed.equals(baseLabel, ignoreCase = true)) baseLabel else "$baseLabel · $trimmed"
    }
}

/**
 * Compares [oldFields] (currently accepted) against [newFields] (pending) and
 * returns a human-readable list of detected changes. Uses only local resources
 * and catalog; no network. The caller should remember this with keys that
 * cover both inputs so it only recomputes when they change.
 */
fun computeCardFieldDiffs(
    context: Context,
    oldFields: CardFields,
    newFields: CardFields,
    fieldCatalog: List<FieldCatalogItem>,
    locale: String,
): List<CardFieldDiff> = buildList {
    // Photo — special-cased for before/after avatar display.
    val op = oldFields.photoUrl.norm()
    // Photo URLs are compared after norm, so a blank URL counts as no photo. Both names are
    // carried along so each avatar can be drawn for its own version. This entry is added first, so
    // it renders at the top.
    val np = newFields.photoUrl.norm()
    if (op != np) {
        add(
            CardFieldDiff.PhotoChange(
                label = context.getString(R.string.field_name_photo),
                oldPhotoUrl = op,
                newPhotoUrl = np,
                oldName = oldFields.fullName,
                newName = newFields.fullName,
            ),
        )
    }

    // Scalar fields.
    addScalar(this, context, R.string.field_name_full_name, oldFields.fullName, newFields.fullName)
    // addScalar adds a row only when the normalized values differ; an empty side becomes null and
    // shows as added or removed.
    addScalar(this, context, R.string.field_name_job_title, oldFields.jobTitle, newFields.jobTitle)
    addScalar(this, context, R.string.field_name_company, oldFields.company, newFields.company)

    // Phones
    addAll(
        diffLabeledList(
            context.getString(R.string.field_name_phone),
            oldFields.phones,
            newFields.phones,
        ),
    )

    // Emails
    addAll(
        diffLabeledList(
            context.getString(R.string.field_name_email),
            oldFields.emails,
            newFields.emails,
        ),
    )

    // Website and address come after the contact lists; the order of these calls is the order the
    // rows appear on screen.
    addScalar(this, context, R.string.field_name_website, oldFields.website, newFields.website)
    addScalar(this, context, R.string.field_name_address, oldFields.address, newFields.address)

    // Either side may be null, which leaves that value null and makes the row show the added or
    // removed tag.
    if (!sameLocation(oldFields.location, newFields.location)) {
        add(
            CardFieldDiff.TextChange(
                label = context.getString(R.string.field_name_location),
                oldValue = oldFields.location?.displayText(),
                newValue = newFields.location?.displayText(),
            ),
        )
    }

    // Social links use the item label as the whole title, so each row is titled by its own label
    // rather than the generic social heading.
    addAll(
        diffLabeledList(
            context.getString(R.string.field_name_social),
            oldFields.socialLinks,
            newFields.socialLinks,
            useItemLabelAsPrimary = true,
        ),
    )

    // Structured catalog fields — iterate in catalog sort order, then by key.
    val catalogOrder = fieldCatalog.associate { it.key to it.sortOrder }
    // Takes the union of keys from both maps and sorts it by catalog sortOrder, then by key. Keys
    // missing from the catalog get Int.MAX_VALUE, so they sort last and alphabetically among
    // themselves. With catalog {a:2, b:1} and keys {c, a, b}, the order is b, a, c.
    val allCatalogKeys = (oldFields.catalogFields.keys + newFields.catalogFields.keys)
        .distinct()
        .sortedWith(compareBy({ catalogOrder[it] ?: Int.MAX_VALUE }, { it }))
    for (key in allCatalogKeys) {
        // A key missing from one map reads as null, and a blank value normalizes to null too, so
        // an absent key and an empty value are never reported as a change.
        val ov = oldFields.catalogFields[key].norm()
        val nv = newFields.catalogFields[key].norm()
        if (ov != nv) {
            // The label is resolved only for keys that actually changed, so the catalog search
            // runs once per changed field.
            val label = localizedFieldKeyLabel(context, key, fieldCatalog, locale)
            add(CardFieldDiff.TextChange(label, ov, nv))
        }
    }

    // Custom fields are appended last and, like social links, are titled by their own labels.
    addAll(
        diffLabeledList(
            context.getString(R.string.field_name_custom),
            oldFields.customFields,
            newFields.customFields,
            useItemLabelAsPrimary = true,
        ),
    )
}

/**
 * Receives the buildList receiver as a plain MutableList, so scalar rows land in the same sequence
 * as the surrounding list additions.
 */
private fun addScalar(
    list: MutableList<CardFieldDiff>,
    context: Context,
    @StringRes labelResId: Int,
    oldVal: String?,
    newVal: String?,
) {
    val ov = oldVal.norm()
    val nv = newVal.norm()
    if (ov != nv) {
        list.add(CardFieldDiff.TextChange(context.getString(labelResId), ov, nv))
    }
}

// ---------------------------------------------------------------------------
// Diff card
// ---------------------------------------------------------------------------

@Composable
fun CardUpdateDiffCard(
    acceptedVersionNo: Int,
    pendingVersionNo: Int,
    oldFields: CardFields,
    newFields: CardFields,
    fieldCatalog: List<FieldCatalogItem>,
    locale: String,
    isBusy: Boolean,
    onAcceptUpdate: () -> Unit,
    onDeclineUpdate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Recomputed only when the fields, the catalog or the locale change. Context is not a key, so
    // the resolved label strings stay as they were when the list was last computed.
    val diffs = remember(oldFields, newFields, fieldCatalog, locale) {
        computeCardFieldDiffs(context, oldFields, newFields, fieldCatalog, locale)
    }

    // The outer tertiary container, with its translucent border, holds the header, the diff list
    // and the buttons, spaced 12.dp apart.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.tertiary.copy(alpha = 0.28f)),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header row pushes the version pill to the end, while the weighted inner row lets
            // the title take the remaining width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Icon and title take the remaining width beside the version pill.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.Update,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                    Text(
                        text = stringResource(R.string.contacts_update_banner_title),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ) {
                    // Shows the transition between version numbers, for example "v3 → v4".
                    Text(
                        text = "v$acceptedVersionNo → v$pendingVersionNo",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
            ) {
                // An empty list, for instance when the only edits were whitespace, shows a single
                // explanatory text instead of rows.
                if (diffs.isEmpty()) {
                    Text(
                        modifier = Modifier.padding(14.dp),
                        text = stringResource(R.string.contacts_update_diff_empty),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // A divider is drawn before every row except the first, so the dividers
                        // sit only between rows.
                        diffs.forEachIndexed { index, diff ->
                            if (index > 0) {
                                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
                            }
                            // Sends each entry to the row composable for its kind, so each kind
                            // has its own layout.
                            when (diff) {
                                is CardFieldDiff.TextChange -> TextChangeRow(diff)
                                is CardFieldDiff.PhotoChange -> PhotoChangeRow(diff)
                            }
                        }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons have equal weight and are disabled together while isBusy, so
                // neither action can be triggered during an operation in progress.
                Button(
                    onClick = onAcceptUpdate,
                    modifier = Modifier.weight(1f),
                    enabled = !isBusy,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    AcceptUpdateLabel()
                }
                OutlinedButton(
                    onClick = onDeclineUpdate,
                    modifier = Modifier.weight(1f),
                    enabled = !isBusy,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    DeclineUpdateLabel()
                }
            }
        }
    }
}

/** Field title, then the new value, the removed value, or old → new. */
@Composable
private fun TextChangeRow(diff: CardFieldDiff.TextChange) {
    // Muted is used for the title and struck-out old values, primary for the arrow, and onSurface
    // for new values.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val primary = MaterialTheme.colorScheme.primary
    val below = MaterialTheme.colorScheme.onSurface

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = diff.label,
                color = muted,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
            // The tag reflects which side is present: only new shows the added tag, only old shows
            // the removed tag, and an edit with both values shows no tag.
            when {
                diff.oldValue == null && diff.newValue != null ->
                    DiffTagPill(
                        stringResource(R.string.contacts_update_diff_added),
                        MaterialTheme.colorScheme.secondaryContainer,
                        MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                diff.oldValue != null && diff.newValue == null ->
                    DiffTagPill(
                        stringResource(R.string.contacts_update_diff_removed),
                        MaterialTheme.colorScheme.errorContainer,
                        MaterialTheme.colorScheme.error,
                    )
            }
        }
        when {
            // The both-present case must be checked first; after it, a non-null new value alone
            // means an addition and a non-null old value alone means a removal.
            diff.oldValue != null && diff.newValue != null ->
                Text(
                    text = buildAnnotatedString {
                        // The old value is struck through and dimmed, followed by a bold primary
                        // arrow and the emphasized new value, all in one Text so they wrap as one
                        // line.
                        withStyle(SpanStyle(color = muted.copy(alpha = 0.8f), textDecoration = TextDecoration.LineThrough)) {
                            append(diff.oldValue)
                        }
                        withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Bold)) {
                            append("  →  ")
                        }
                        withStyle(SpanStyle(color = below, fontWeight = FontWeight.SemiBold)) {
                            append(diff.newValue)
                        }
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            diff.newValue != null ->
                Text(
                    text = diff.newValue,
                    color = below,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            diff.oldValue != null ->
                Text(
                    text = diff.oldValue,
                    color = muted.copy(alpha = 0.8f),
                    textDecoration = TextDecoration.LineThrough,
                    style = MaterialTheme.typography.bodyMedium,
                )
        }
    }
}

@Composable
private fun PhotoChangeRow(diff: CardFieldDiff.PhotoChange) {
    // The caption is chosen by which URLs are present: only new gives the added caption, only old
    // gives the removed caption, and anything else (both present) gives the updated caption.
    val caption = when {
        diff.oldPhotoUrl == null && diff.newPhotoUrl != null ->
            stringResource(R.string.contacts_update_diff_photo_added)
        diff.oldPhotoUrl != null && diff.newPhotoUrl == null ->
            stringResource(R.string.contacts_update_diff_photo_removed)
        else -> stringResource(R.string.contacts_update_diff_photo_updated)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = diff.label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each avatar gets its own version's name and photo, so a renamed card shows the right
            // monogram on each side of the arrow.
            AvatarMonogram(
                name = diff.oldName,
                size = 38.dp,
                photoUrl = diff.oldPhotoUrl,
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            AvatarMonogram(
                name = diff.newName,
                size = 38.dp,
                photoUrl = diff.newPhotoUrl,
            )
            // The caption sits after the new avatar in the same row.
            Text(
                text = caption,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun DiffTagPill(text: String, containerColor: Color, contentColor: Color) {
    // A 999.dp corner radius goes beyond any realistic height, so the pill is always fully rounded
    // at both ends.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = containerColor,
        contentColor = contentColor,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun AcceptUpdateLabel() {
    // The accept label is semibold, to weigh it above the outlined decline button.
    Text(text = stringResource(R.string.contacts_accept_update), fontWeight = FontWeight.SemiBold)
}

@Composable
private fun DeclineUpdateLabel() {
    Text(text = stringResource(R.string.contacts_decline_update))
}
