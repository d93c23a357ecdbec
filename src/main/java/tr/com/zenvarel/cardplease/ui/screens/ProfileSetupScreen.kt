/*
 * Collects a display name and an optional photo on first run, then hands both to the view model in
 * one call. Only the name and the photo URL survive configuration changes. The source-dialog flag
 * and the two URIs are plain remembered state. A photo goes from the source dialog through the
 * camera or the content picker into cropUri, which opens the crop dialog. The cropped bytes go to
 * vm.uploadCardPhotoBytes, whose callback stores the returned URL in photoUrl. Continue sends the
 * current name and photoUrl, which may be null, to vm.completeProfileSetup.
 */
package tr.com.zenvarel.cardplease.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel
import tr.com.zenvarel.cardplease.ui.components.AvatarMonogram
import tr.com.zenvarel.cardplease.ui.components.PhotoCropDialog
import tr.com.zenvarel.cardplease.ui.screens.`ComposableSingletons$ProfileSetupScreenKt` as Singletons

// Every composable lambda in this file either is one of Singletons' or captures state, so the
// compose compiler generates no ComposableSingletons class of its own for this file.

/** First-run profile: a name and an optional photo (picked, cropped, uploaded) for the cards. */
@Composable
fun ProfileSetupScreen(state: AppUiState, vm: AppViewModel) {
    val context = LocalContext.current
    // Seeded from the signed-in user's display name, or empty when there is none. rememberSaveable
    // runs this initializer only when nothing is remembered or saved, so later changes to
    // state.user do not overwrite what was typed.
    var name by rememberSaveable { mutableStateOf(state.user?.displayName.orEmpty()) }
    // Starts from the account's default card photo. Null means no photo and shows the placeholder
    // circle.
    var photoUrl by rememberSaveable { mutableStateOf(state.defaultCardPhotoUrl) }
    var showSource by remember { mutableStateOf(false) }
    // Non-null while the crop dialog is open. Either launcher result sets it, and a crop or a
    // dismiss clears it.
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    // Holds the file URI handed to the camera, because the TakePicture result only reports success
    // as a Boolean and names no file.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // Only a saved picture goes on to cropping. A cancelled capture leaves cropUri unchanged.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) cropUri = cameraUri
    }
    // A null URI means the picker closed without a choice, so nothing opens.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) cropUri = uri
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = stringResource(R.string.profile_setup_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = stringResource(R.string.profile_setup_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        // The whole 96dp circle, badge included, is one button that opens the photo source dialog.
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button) { showSource = true }
        ) {
            // Copied to a local val so the null check smart-casts; a delegated property cannot be
            // smart-cast.
            val url = photoUrl
            if (url != null) {
                AvatarMonogram(name = name, size = 96.dp, photoUrl = url)
            } else {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    content = Singletons.placeholderIcon
                )
            }
            // Drawn after the avatar so this small badge sits on top of its bottom-right corner.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(28.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                content = Singletons.addPhotoIcon
            )
        }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = Singletons.fullNameLabel,
            placeholder = Singletons.namePlaceholder,
            singleLine = true
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = Singletons.photoHint
        )
        // The name is sent as typed, with no trimming or blank check here, together with photoUrl,
        // which may be null.
        Button(
            onClick = { vm.completeProfileSetup(name, photoUrl) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isBusy
        ) {
            // Switches to the saving label on the same isBusy flag that disables the button.
            Text(stringResource(if (state.isBusy) R.string.profile_setup_saving else R.string.profile_setup_continue))
        }
        // Signs out instead of finishing setup.
        TextButton(onClick = vm::signOut, content = Singletons.wrongAccountLabel)
    }

    if (showSource) {
        // Offers only a dismiss button. Each option below closes the dialog itself before acting,
        // so the confirm slot gets Singletons.emptyContent.
        AlertDialog(
            onDismissRequest = { showSource = false },
            confirmButton = Singletons.emptyContent,
            dismissButton = { TextButton(onClick = { showSource = false }, content = Singletons.cancelLabel) },
            title = Singletons.photoSourceTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each capture writes to the same cache file, so a new photo overwrites the
                    // last one. The FileProvider authority is the package name plus
                    // ".fileprovider". cameraUri must be set before launch because the result
                    // callback reads it.
                    Surface(
                        onClick = {
                            showSource = false
                            val file = File(context.cacheDir, "profile_photo.jpg")
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                            cameraUri = uri
                            takePicture.launch(uri)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        content = Singletons.takePhotoOption
                    )
                    Surface(
                        onClick = {
                            showSource = false
                            pickImage.launch("image/*")
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        content = Singletons.galleryOption
                    )
                    // Remove is offered only when there is a photo to remove.
                    if (photoUrl != null) {
                        // Clearing photoUrl only changes local state. Nothing is sent until
                        // Continue is pressed.
                        TextButton(
                            onClick = {
                                showSource = false
                                photoUrl = null
                            },
                            content = Singletons.removePhotoLabel
                        )
                    }
                }
            }
        )
    }

    // The crop dialog shows while cropUri is non-null. cropUri is cleared before the upload
    // starts, so the dialog closes at once. photoUrl changes only when the upload callback
    // delivers the new URL.
    cropUri?.let { uri ->
        PhotoCropDialog(
            imageUri = uri,
            onCropped = { bytes ->
                cropUri = null
                vm.uploadCardPhotoBytes(bytes) { photoUrl = it }
            },
            onDismiss = { cropUri = null }
        )
    }
}
