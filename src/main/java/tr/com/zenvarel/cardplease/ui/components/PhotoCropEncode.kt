/*
 * Produces the cropped photo bytes and hands them to a callback. The canvas size, zoom and offset
 * states are read on the IO dispatcher and passed to renderCroppedSquareJpeg with 512.
 */
package tr.com.zenvarel.cardplease.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cropAndDeliver(
    onCropped: (ByteArray) -> Unit,
    bmp: Bitmap,
    canvasSize: MutableState<IntSize>,
    userZoom: MutableFloatState,
    offset: MutableState<Offset>,
    isEncoding: MutableState<Boolean>,
) {
    val bytes = withContext(Dispatchers.IO) {
        renderCroppedSquareJpeg(bmp, canvasSize.value, userZoom.floatValue, offset.value, 512)
    }
    // This runs after withContext returns, back on the caller's dispatcher, so the flag and
    // callback are not touched from IO.
    isEncoding.value = false
    onCropped(bytes)
}
