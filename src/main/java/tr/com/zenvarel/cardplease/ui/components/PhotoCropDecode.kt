/*
 * Decodes the crop source image by passing its URI and 1600 to decodeOrientedBitmap.
 */
package tr.com.zenvarel.cardplease.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

fun decodeCropBitmap(context: Context, imageUri: Uri): Bitmap? =
    decodeOrientedBitmap(context, imageUri, 1600)
