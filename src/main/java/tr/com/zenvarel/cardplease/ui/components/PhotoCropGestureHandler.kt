/*
 * Turns pinch and pan gestures into the zoom and offset states the crop view shares with the
 * encoder. Each gesture event updates both states together.
 */
package tr.com.zenvarel.cardplease.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

// Pinch zooms the image between 1x and 4x; panning moves it, with the offset clamped
// for the new zoom and canvas size.
internal class PhotoCropGestureHandler(
    private val displayBitmap: Bitmap?,
    private val userZoom: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val canvasSize: MutableState<IntSize>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With no bitmap, no gestures are handled and both states keep their values.
        val bmp = displayBitmap ?: return
        // Zoom multiplies and is clamped, e.g. a 3.5 zoom pinched by 1.5 gives 5.25, kept at 4.
        detectTransformGestures { _, pan, gestureZoom, _ ->
            val newZoom = (userZoom.floatValue * gestureZoom).coerceIn(1f, 4f)
            // The offset is clamped with the new zoom, not the old one, so it matches the scale
            // being applied.
            val newOffset = (offset.value + pan).clampOffset(newZoom, bmp, canvasSize.value)
            userZoom.floatValue = newZoom
            offset.value = newOffset
        }
    }
}
