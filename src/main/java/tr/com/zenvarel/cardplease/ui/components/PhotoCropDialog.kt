/*
 * Lets the user crop a picked photo to a square. The image is decoded upright and downsized, then
 * drawn on a square canvas scaled to cover it, zoomed and panned by gestures, and finally rendered
 * into a square JPEG. The preview drawing and renderCroppedSquareJpeg share one geometry,
 * coverScale times zoom around the centre plus a pan offset, so the output matches the canvas.
 * clampOffset bounds that offset so the image still covers the canvas. Zoom, offset and canvas
 * size are Compose state shared by the drawing, the gesture handler and the crop step.
 */
package tr.com.zenvarel.cardplease.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tr.com.zenvarel.cardplease.R

/**
 * Decodes the image at [uri] upright (EXIF orientation applied) with its longer side at most
 * [maxSide] px; null when it can't be read or decoded.
 */
fun decodeOrientedBitmap(context: Context, uri: Uri, maxSide: Int): Bitmap? = runCatching {
    val resolver = context.contentResolver
    // A first pass with inJustDecodeBounds reads only the image size and allocates no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // Power-of-two subsampling first keeps the decoded bitmap near the limit; the exact scale
    // comes after.
    var sample = 1
    // For example, a 4000 px long side with maxSide 1024 gives sample 2, since 4000/4 is 1000,
    // below 1024. That means a decode around 2000 px and a later scale of 0.512.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    // A new stream is opened because the first was consumed; a failed decode returns null from the
    // whole function.
    val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        ?: return null
    // EXIF is read from a third stream; a read failure or a missing tag counts as normal
    // orientation.
    val orientation = runCatching {
        resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    // createBitmap moves the transformed bounds back to the origin, so rotating and flipping about
    // (0,0) is enough.
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
    }
    // The longer side is the same before and after rotation; taking min with 1 keeps small images
    // from being enlarged.
    val scale = min(1f, maxSide.toFloat() / max(decoded.width, decoded.height))
    matrix.postScale(scale, scale)
    // With normal orientation and no scaling the decoded bitmap is returned without a copy.
    if (matrix.isIdentity) decoded
    else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
}.getOrNull()

/** Scale at zoom 1: the bitmap just covers the canvas. */
private fun coverScale(bitmap: Bitmap, canvasSize: IntSize): Float =
    max(canvasSize.width.toFloat() / bitmap.width, canvasSize.height.toFloat() / bitmap.height)

/**
 * Clamps a pan offset (from the centred position) so the zoomed bitmap still covers the canvas.
 */
fun Offset.clampOffset(zoom: Float, bitmap: Bitmap, canvasSize: IntSize): Offset {
    // Example: a 1000x500 bitmap on a 400x400 canvas gives cover scale 0.8 and an 800x400 image at
    // zoom 1, so x may move up to 200 each way and y not at all.
    val scale = coverScale(bitmap, canvasSize) * zoom
    val maxX = ((bitmap.width * scale - canvasSize.width) / 2f).coerceAtLeast(0f)
    val maxY = ((bitmap.height * scale - canvasSize.height) / 2f).coerceAtLeast(0f)
    return Offset(x.coerceIn(-maxX, maxX), y.coerceIn(-maxY, maxY))
}

/**
 * Renders what the square canvas shows (bitmap covered, zoomed and panned) into a [size] x [size]
 * JPEG.
 */
fun renderCroppedSquareJpeg(bitmap: Bitmap, canvasSize: IntSize, zoom: Float, offset: Offset, size: Int): ByteArray {
    // The shorter canvas side is used and kept at least 1, so size / side never divides by zero.
    val side = min(canvasSize.width, canvasSize.height).coerceAtLeast(1).toFloat()
    val safeCanvas = IntSize(side.toInt(), side.toInt())
    val scale = coverScale(bitmap, safeCanvas) * zoom
    // The steps centre the bitmap on the origin and scale it like the preview. They then move it
    // to the canvas centre plus the pan, and map canvas pixels to output pixels, e.g. 512 / 400 =
    // 1.28.
    val matrix = Matrix().apply {
        postTranslate(-bitmap.width / 2f, -bitmap.height / 2f)
        postScale(scale, scale)
        postTranslate(side / 2f + offset.x, side / 2f + offset.y)
        postScale(size / side, size / side)
    }
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    android.graphics.Canvas(out).apply {
        // White fills any area the bitmap leaves uncovered, since JPEG has no transparency.
        drawColor(android.graphics.Color.WHITE)
        drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
    }
    return ByteArrayOutputStream().use { stream ->
        out.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        stream.toByteArray()
    }
}

/** Square crop of [imageUri]: pinch to zoom, drag to pan; the result goes to [onCropped] as JPEG. */
@Composable
fun PhotoCropDialog(
    imageUri: Uri,
    onCropped: (ByteArray) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null while decoding; a failed decode also stays null, with loadFailed set.
    val loadFailed = remember(imageUri) { mutableStateOf(false) }
    // Decoding runs on Dispatchers.IO and restarts when imageUri changes.
    val bitmap by produceState<Bitmap?>(null, imageUri) {
        value = withContext(Dispatchers.IO) { decodeCropBitmap(context, imageUri) }
        // Set only after decoding finishes, so the error text never shows while the image is still
        // loading.
        loadFailed.value = value == null
    }
    // Not keyed on imageUri; it stays Zero until the canvas reports its first size.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    // Zoom and pan are keyed on imageUri, so a new image starts at zoom 1 and centred.
    val userZoom = remember(imageUri) { mutableFloatStateOf(1f) }
    val offset = remember(imageUri) { mutableStateOf(Offset.Zero) }
    // Set before the crop coroutine starts; while true, the confirm button is disabled and shows
    // the uploading label.
    val isEncoding = remember { mutableStateOf(false) }
    // A local val lets the delegated state be smart-cast after null checks.
    val bmp = bitmap

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.cards_crop_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (loadFailed.value) {
                    Text(stringResource(R.string.cards_crop_load_error), color = MaterialTheme.colorScheme.error)
                } else {
                    Text(stringResource(R.string.cards_crop_hint), style = MaterialTheme.typography.bodySmall)
                }
                val image = remember(bmp) { bmp?.asImageBitmap() }
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clipToBounds()
                        .onSizeChanged { canvasSize.value = it }
                        .pointerInput(bmp, PhotoCropGestureHandler(bmp, userZoom, offset, canvasSize))
                ) {
                    if (bmp != null && image != null) {
                        // Same geometry as renderCroppedSquareJpeg, so the saved crop matches the
                        // preview.
                        val scale = coverScale(bmp, canvasSize.value) * userZoom.floatValue
                        // Example: a 1000x500 bitmap, a 400 px canvas and zoom 2 give scale 1.6, a
                        // 1600x800 image and an unpanned left edge at (400 - 1600) / 2 = -600.
                        val dst = IntSize((bmp.width * scale).roundToInt(), (bmp.height * scale).roundToInt())
                        drawImage(
                            image = image,
                            dstOffset = IntOffset(
                                ((size.width - dst.width) / 2f + offset.value.x).roundToInt(),
                                ((size.height - dst.height) / 2f + offset.value.y).roundToInt(),
                            ),
                            dstSize = dst,
                        )
                    }
                    // The circle is only a guide, with half the shorter side as radius; the output
                    // stays square.
                    drawCircle(Color.White, radius = size.minDimension / 2f, style = Stroke(2.dp.toPx()))
                }
                TextButton(onClick = {
                    userZoom.floatValue = 1f
                    offset.value = Offset.Zero
                }) {
                    Text(stringResource(R.string.cards_crop_reset))
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = bmp != null && !isEncoding.value,
                onClick = {
                    val source = bmp ?: return@TextButton
                    isEncoding.value = true
                    scope.launch { cropAndDeliver(onCropped, source, canvasSize, userZoom, offset, isEncoding) }
                },
            ) {
                Text(stringResource(if (isEncoding.value) R.string.cards_crop_uploading else R.string.cards_crop_use))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}
