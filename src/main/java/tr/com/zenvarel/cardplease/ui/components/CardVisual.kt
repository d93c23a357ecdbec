/*
 * Draws the face of a digital business card in Jetpack Compose, along with the smaller pieces it
 * is built from. DigitalBusinessCardSurface lays out a header row of label and language pills,
 * with an optional company verification mark. Below it come an avatar beside the name and
 * subtitle, then only those contact rows that have values. Avatar and logo images are first read
 * synchronously from PhotoMemoryCache; on a miss they are loaded inside a LaunchedEffect keyed on
 * the URL and written into remembered state, so the composable recomposes when the image arrives.
 * Tapping the verification mark sets local state that shows CompanyVerificationDialog, and
 * dismissing the dialog clears that state.
 */
package tr.com.zenvarel.cardplease.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.data.model.CardDto

/**
 * Fixed colors, not taken from MaterialTheme, so the card face keeps the same palette whatever the
 * app theme is; the dialog below uses theme colors instead.
 */
private val CardPaperLight = Color(0xFFFFFFFF)
private val CardPaperMuted = Color(0xFFF1F5F9)
private val CardPaperBorder = Color(0xFFE2E8F0)
private val CardInkPrimary = Color(0xFF0F172A)
private val CardInkSecondary = Color(0xFF475569)
private val CardInkMuted = Color(0xFF64748B)
private val CardPillBg = Color(0xFFF1F5F9)
private val CardPillText = Color(0xFF334155)
private val CardAvatarBg = Color(0xFFDBEAFE)
private val CardAvatarInk = Color(0xFF1E3A8A)

/** Gold verified badge colors. */
val VerifiedGoldBright = Color(0xFFFBBF24)
/**
 * Tints the seal icon and serves as content color for the seal and the domain chip; VerifiedGoldBg
 * below is private to this file.
 */
val VerifiedGoldIcon = Color(0xFFD97706)
private val VerifiedGoldBg = Color(0xFFFEF3C7)

/**
 * Builds at most two uppercase letters from a name: "" gives "CP", "ada" gives "AD", "ada lovelace
 * king" gives "AK" from the first and last words. take never throws on short words, so "a" gives
 * "A".
 */
fun initialsFor(name: String): String {
    // Splitting an empty or all-space name yields one empty string; the filter removes it so the
    // list is empty and the "CP" fallback applies.
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    return when {
        parts.isEmpty() -> "CP"
        parts.size == 1 -> parts[0].take(2).uppercase()
        else -> (parts.first().take(1) + parts.last().take(1)).uppercase()
    }
}

/**
 * Circular avatar that shows the photo once a bitmap is available and shows initialsFor(name)
 * otherwise, including while loading and when there is no URL.
 */
@Composable
fun AvatarMonogram(
    name: String,
    size: Dp = 46.dp,
    containerColor: Color = MaterialTheme.colorScheme.primaryContainer,
    contentColor: Color = MaterialTheme.colorScheme.onPrimaryContainer,
    photoUrl: String? = null
) {
    // Keyed on photoUrl, so a new URL discards the old bitmap and starts from a fresh cache
    // lookup; a cache hit shows the photo in the first frame without waiting for the effect.
    val bitmap = remember(photoUrl) { mutableStateOf(photoUrl?.let { PhotoMemoryCache.get(it) }) }
    // Restarts whenever photoUrl changes; a load is skipped for a null or blank URL and when the
    // cache lookup already gave a bitmap.
    LaunchedEffect(photoUrl) {
        if (!photoUrl.isNullOrBlank() && bitmap.value == null) {
            bitmap.value = PhotoMemoryCache.load(photoUrl)
        }
    }

    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(containerColor),
        contentAlignment = Alignment.Center
    ) {
        // Reading the state here makes the Box recompose when the effect writes a loaded bitmap,
        // switching from initials to the image.
        val loaded = bitmap.value
        if (loaded != null) {
            Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Also shown when load leaves the state null, so the avatar never renders empty.
            Text(
                text = initialsFor(name),
                color = contentColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * Unlike CompanyVerificationMark it has no fallback: nothing at all is drawn when the URL is
 * absent or until a bitmap is available.
 */
@Composable
fun CompanyLogoThumb(
    logoUrl: String?,
    size: Dp = 32.dp,
    contentDescription: String? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Surrounding whitespace is trimmed, so a URL of only spaces counts as absent and returns
    // before any state is created; the trimmed value is also the cache key.
    val cleanUrl = logoUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return
    val bitmap = remember(cleanUrl) { mutableStateOf(PhotoMemoryCache.get(cleanUrl)) }
    LaunchedEffect(cleanUrl) {
        if (bitmap.value == null) bitmap.value = PhotoMemoryCache.load(cleanUrl)
    }
    // While the bitmap is still null the composable emits nothing; the effect's write triggers a
    // recomposition that then draws the logo.
    val loaded = bitmap.value ?: return
    val shape = RoundedCornerShape(8.dp)
    // Clipping before clickable keeps the press ripple inside the rounded corners.
    Surface(
        modifier = modifier
            .size(size)
            .clip(shape)
            .then(
                if (onClick != null) {
                    Modifier.clickable(role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                }
            ),
        color = Color.White,
        shape = shape,
        border = BorderStroke(0.75.dp, CardPaperBorder)
    ) {
        Image(
            bitmap = loaded.asImageBitmap(),
            contentDescription = contentDescription,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .padding(2.dp)
        )
    }
}

/**
 * Standalone gold seal, drawn the same way as the fallback branch of CompanyVerificationMark: a
 * fixed 34dp circle with a 19dp icon.
 */
@Composable
fun VerifiedSealBadge(
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        color = VerifiedGoldBg,
        contentColor = VerifiedGoldIcon,
        shape = CircleShape,
        border = BorderStroke(1.dp, VerifiedGoldBright),
        modifier = modifier
            .size(34.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Verified,
                contentDescription = contentDescription,
                modifier = Modifier.size(19.dp),
                tint = VerifiedGoldIcon
            )
        }
    }
}

/**
 * Prefer the company logo; fall back to a gold verification seal when no logo loads.
 */
@Composable
fun CompanyVerificationMark(
    logoUrl: String?,
    contentDescription: String,
    onClick: () -> Unit,
    logoSize: Dp = 38.dp,
    modifier: Modifier = Modifier
) {
    // A null or blank URL skips the cache lookup and the effect's load, which leaves the state
    // null so the seal branch is shown.
    val cleanUrl = logoUrl?.trim()?.takeIf { it.isNotEmpty() }
    val bitmap = remember(cleanUrl) { mutableStateOf(cleanUrl?.let { PhotoMemoryCache.get(it) }) }
    // Only one load runs per distinct trimmed URL; when the URL changes the effect restarts and
    // the remembered state is rebuilt from the cache.
    LaunchedEffect(cleanUrl) {
        if (cleanUrl != null && bitmap.value == null) {
            bitmap.value = PhotoMemoryCache.load(cleanUrl)
        }
    }
    val loaded = bitmap.value
    // The seal appears first while a logo is loading and is swapped for the logo when the bitmap
    // arrives. Both branches share onClick and contentDescription.
    if (loaded != null) {
        // The logo branch uses logoSize while the seal branch ignores it; with the default 38dp
        // the logo is a 38dp rounded square and the seal a 34dp circle.
        val shape = RoundedCornerShape(9.dp)
        Surface(
            color = Color.White,
            shape = shape,
            border = BorderStroke(0.75.dp, CardPaperBorder),
            modifier = modifier
                .size(logoSize)
                .clip(shape)
                .clickable(role = Role.Button, onClick = onClick)
        ) {
            Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = contentDescription,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(2.dp)
            )
        }
    } else {
        Surface(
            color = VerifiedGoldBg,
            contentColor = VerifiedGoldIcon,
            shape = CircleShape,
            border = BorderStroke(1.dp, VerifiedGoldBright),
            modifier = modifier
                .size(34.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onClick)
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Verified,
                    contentDescription = contentDescription,
                    modifier = Modifier.size(19.dp),
                    tint = VerifiedGoldIcon
                )
            }
        }
    }
}

/** Explainer dialog for a verified company. */
@Composable
fun CompanyVerificationDialog(
    companyName: String,
    companyDomain: String?,
    onDismiss: () -> Unit
) {
    // The outside-tap dismiss request and the Close button both call onDismiss; the caller owns
    // the visibility flag and must clear it there.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_close))
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Verified,
                contentDescription = null,
                tint = VerifiedGoldIcon,
                modifier = Modifier.size(28.dp)
            )
        },
        title = { Text(stringResource(R.string.company_verified_dialog_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = stringResource(R.string.company_verified_dialog_by, companyName),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                // The domain chip is left out for a null, empty or all-space domain, so only the
                // name line and body text remain.
                if (!companyDomain.isNullOrBlank()) {
                    // A 999dp corner radius is larger than any chip height, so the ends render as
                    // full semicircles.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = VerifiedGoldBg,
                        contentColor = VerifiedGoldIcon
                    ) {
                        Text(
                            text = stringResource(R.string.company_verified_dialog_domain, companyDomain),
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                Text(
                    text = stringResource(R.string.company_verified_dialog_body, companyName),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
        }
    )
}

/**
 * The icon and text set no color of their own, so both take contentColor from the Surface; the
 * icon is decorative and is skipped by screen readers.
 */
@Composable
fun StatusPill(
    text: String,
    containerColor: Color,
    contentColor: Color,
    icon: ImageVector? = null
) {
    Surface(
        color = containerColor,
        contentColor = contentColor,
        shape = RoundedCornerShape(999.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        ) {
            icon?.let {
                Icon(it, contentDescription = null, modifier = Modifier.size(14.dp))
            }
            Text(
                text = text,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Keeps the dialog flag locally, so the caller only supplies data and texts. verifiedText is used
 * only when the localized tap hint comes out blank.
 */
@Composable
fun DigitalBusinessCardSurface(
    card: CardDto,
    colorIndex: Int,
    versionText: String,
    verifiedText: String,
    modifier: Modifier = Modifier
) {
    // Not keyed on the card, so the flag outlives recompositions with a different card and is
    // reset only by dismissal or by leaving the composition.
    var showVerificationDialog by remember { mutableStateOf(false) }
    // The muted paper applies only to company cards; a card of another kind keeps the light paper
    // even with status "deactivated".
    val isDeactivated = card.kind == "company" && card.status == "deactivated"
    // The first non-blank value wins: companyName "" with fields.company "Acme" gives "Acme", and
    // if both are blank the card label is used.
    val verifiedCompanyDisplay = card.companyName?.takeIf { it.isNotBlank() }
        ?: card.fields.company?.takeIf { it.isNotBlank() }
        ?: card.label
    val cardShape = RoundedCornerShape(20.dp)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(if (isDeactivated) CardPaperMuted else CardPaperLight)
            .border(1.dp, CardPaperBorder, cardShape)
            .padding(20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the pills all width not taken by the mark, so the mark stays
                // pinned to the end of the header.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    StatusPill(
                        card.label.uppercase(),
                        containerColor = CardPillBg,
                        contentColor = CardPillText
                    )
                    StatusPill(
                        card.language.uppercase(),
                        containerColor = CardPillBg,
                        contentColor = CardInkMuted
                    )
                }
                // The mark and its tap hint are built only for verified companies; unverified
                // cards show just the pills.
                if (card.companyVerified) {
                    val tapHint = stringResource(
                        R.string.company_verified_badge_tap_hint,
                        verifiedCompanyDisplay
                    )
                    // logoUrl may be null here; CompanyVerificationMark then shows the gold seal.
                    CompanyVerificationMark(
                        logoUrl = card.companyLogoUrl,
                        contentDescription = tapHint.ifBlank { verifiedText },
                        onClick = { showVerificationDialog = true },
                        logoSize = 38.dp
                    )
                }
            }

            Spacer(Modifier.height(18.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The full name drives both the initials fallback and the photo's content
                // description.
                AvatarMonogram(
                    name = card.fields.fullName,
                    containerColor = CardAvatarBg,
                    contentColor = CardAvatarInk,
                    size = 54.dp,
                    photoUrl = card.fields.photoUrl
                )
                Spacer(Modifier.width(14.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Kept to one ellipsized line so long names do not push the contact rows down.
                    Text(
                        text = card.fields.fullName,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = CardInkPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Null and blank parts are dropped, so only the present ones are joined. For
                    // example, jobTitle "Engineer" with company null gives "Engineer"; with both set
                    // it gives "Engineer · Acme".
                    val subtitle = listOfNotNull(
                        card.fields.jobTitle,
                        card.fields.company
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    // Skips the spacer and the row when both parts are missing, so the name stays
                    // vertically centred beside the avatar.
                    if (subtitle.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.bodyMedium,
                            color = CardInkSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            // Only show filled contact fields — no "—" placeholders on the card face.
            val phone = card.fields.phones.firstOrNull()?.value
            // Only the first phone and the first email are shown; any further entries are not on
            // the card face.
            val email = card.fields.emails.firstOrNull()?.value
            val website = card.fields.website
            // displayText() may return null or blank, and either result hides the location row.
            val locationText = card.fields.location?.displayText()
            // Guards the whole block, so a card without contact data also drops the 16dp spacer
            // instead of leaving a gap.
            val hasContactRows =
                !phone.isNullOrBlank() ||
                    !email.isNullOrBlank() ||
                    !website.isNullOrBlank() ||
                    !locationText.isNullOrBlank()
            if (hasContactRows) {
                Spacer(Modifier.height(16.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    if (!phone.isNullOrBlank()) {
                        CardFaceMetaRow(Icons.Default.Phone, phone)
                    }
                    if (!email.isNullOrBlank()) {
                        CardFaceMetaRow(Icons.Default.Email, email)
                    }
                    if (!website.isNullOrBlank()) {
                        CardFaceMetaRow(Icons.Default.Language, website)
                    }
                    if (!locationText.isNullOrBlank()) {
                        CardFaceMetaRow(Icons.Default.LocationOn, locationText)
                    }
                }
            }
        }
    }

    // The dialog is also gated on companyVerified, so it hides if the card stops being verified
    // while the flag is still set.
    if (showVerificationDialog && card.companyVerified) {
        CompanyVerificationDialog(
            companyName = verifiedCompanyDisplay,
            companyDomain = card.companyDomain,
            onDismiss = { showVerificationDialog = false }
        )
    }
}

/**
 * A single ellipsized line per contact value; the icon has no content description, so screen
 * readers announce only the text.
 */
@Composable
private fun CardFaceMetaRow(icon: ImageVector, text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = CardInkMuted
        )
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            color = CardInkSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
