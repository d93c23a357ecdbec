/*
 * Uploads JPEG bytes through the API, then passes the returned photo URL to onUploaded.
 */
package tr.com.zenvarel.cardplease.ui

suspend fun AppViewModel.uploadCardPhotoBytesAction(
    jpegBytes: ByteArray,
    onUploaded: (String) -> Unit,
) {
    // If the upload throws, the exception propagates and onUploaded is not called.
    val resp = api.uploadCardPhoto(jpegBytes)
    onUploaded(resp.photoUrl)
}
