package tr.com.zenvarel.cardplease.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode and resize the image behind [uri] off the main thread, then upload it. */
suspend fun AppViewModel.uploadCardPhotoFromUri(
    uri: Uri,
    onUploaded: (String) -> Unit,
) {
    // Only decoding and resizing run on the IO dispatcher; the upload and callback stay in the
    // caller's context.
    val jpegBytes = withContext(Dispatchers.IO) { readJpegBytes(uri) }
    val resp = api.uploadCardPhoto(jpegBytes)
    onUploaded(resp.photoUrl)
}
