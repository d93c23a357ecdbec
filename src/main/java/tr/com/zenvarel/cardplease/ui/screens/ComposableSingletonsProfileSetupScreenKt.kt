/*
 * Holds fixed pieces of the profile setup UI as composable lambdas kept in one object, so each
 * lambda is created once and reused wherever a screen passes it as slot content. They take no
 * parameters and read only string resources and the current MaterialTheme, so their output changes
 * only with locale and theme. Lambdas typed with a RowScope receiver fit only slots that offer
 * RowScope; the rest fit plain composable slots.
 */
package tr.com.zenvarel.cardplease.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tr.com.zenvarel.cardplease.R

/**
 * Internal visibility keeps these shared lambdas within the module.
 */
internal object `ComposableSingletons$ProfileSetupScreenKt` {
    /**
     * Shown when no profile photo is set; the null contentDescription makes screen readers skip
     * the icon.
     */
    internal val placeholderIcon: @Composable () -> Unit = @Composable {
        Box(modifier = Modifier, contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(size = 44.dp)
            )
        }
    }

    /**
     * Unlike most icons here, this one carries a description, so screen readers announce the
     * add-photo action.
     */
    internal val addPhotoIcon: @Composable () -> Unit = @Composable {
        Box(modifier = Modifier, contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.CameraAlt,
                contentDescription = stringResource(R.string.profile_setup_add_photo),
                modifier = Modifier.size(size = 16.dp)
            )
        }
    }

    /**
     * Error colour marks removing the photo as a destructive choice, set apart from the neutral
     * labels.
     */
    internal val removePhotoLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.cards_remove_photo),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * Label and placeholder are separate lambdas, so the field can show each in its own slot.
     */
    internal val fullNameLabel: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.cards_full_name_field))
    }

    internal val namePlaceholder: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.profile_setup_name_placeholder))
    }

    /**
     * Top alignment keeps the icon beside the first line when the hint text wraps onto several
     * lines.
     */
    internal val photoHint: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.padding(all = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(space = 10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Decorative icon with a null description, since the text next to it carries the
            // meaning.
            Icon(
                imageVector = Icons.Default.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(size = 16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = stringResource(R.string.profile_setup_photo_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Uses the muted onSurfaceVariant colour, so this option reads as secondary.
     */
    internal val wrongAccountLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.profile_setup_wrong_account),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Draws nothing; it can fill a slot that needs a non-null composable but should stay empty.
     */
    internal val emptyContent: @Composable () -> Unit = @Composable {}

    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.action_cancel))
    }

    /**
     * Title of the choice between camera and gallery, which the two option rows below fill.
     */
    internal val photoSourceTitle: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.profile_setup_photo_source_title))
    }

    /**
     * Both source options use the same 14.dp padding and 12.dp spacing, so the rows line up; they
     * differ only in icon and string.
     */
    internal val takePhotoOption: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.padding(
                horizontal = 14.dp,
                vertical = 14.dp
            ),
            horizontalArrangement = Arrangement.spacedBy(space = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No size is given, so the icon keeps Icon's default size.
            Icon(
                imageVector = Icons.Default.CameraAlt,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = stringResource(R.string.cards_photo_take),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium
            )
        }
    }

    /**
     * Gallery twin of takePhotoOption; a layout change to one should be copied to the other to
     * keep the rows matched.
     */
    internal val galleryOption: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.padding(
                horizontal = 14.dp,
                vertical = 14.dp
            ),
            horizontalArrangement = Arrangement.spacedBy(space = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.PhotoLibrary,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = stringResource(R.string.cards_photo_gallery),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
