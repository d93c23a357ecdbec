package tr.com.zenvarel.cardplease.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Decode the picked image, downscale it so its longer side is at most 512 px and recompress it
 * to JPEG for the API.
 */
fun AppViewModel.readJpegBytes(uri: Uri): ByteArray {
    val resolver = getApplication<Application>().contentResolver
    val bitmap = resolver.openInputStream(uri)
        ?.use { BitmapFactory.decodeStream(it) }
        ?: error("Could not read selected image")
    val maxPx = 512
    // The longer side divided by 512 gives the divisor; e.g. 2048x1536 gives 4.0 and a 512x384
    // result.
    val ratio = max(bitmap.width, bitmap.height).toFloat() / maxPx
    val scaled = if (ratio > 1f) {
        Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width / ratio).toInt().coerceAtLeast(1),
            (bitmap.height / ratio).toInt().coerceAtLeast(1),
            true,
        )
    } else {
        // Images already within 512 px keep their own size and are never enlarged.
        bitmap
    }
    return ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        out.toByteArray()
    }
}
