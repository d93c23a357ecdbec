/*
 * Loads bitmaps by URL over HTTP and keeps them in a shared in-memory cache. get only reads the
 * cache, while load checks the cache and fetches and decodes on a miss.
 */
package tr.com.zenvarel.cardplease.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object PhotoMemoryCache {
    /**
     * With no size override, each bitmap counts as one entry, so at most 32 are kept.
     */
    private val cache = LruCache<String, Bitmap>(32)
    private val client = OkHttpClient()

    fun get(url: String): Bitmap? = cache.get(url)

    suspend fun load(url: String): Bitmap? = withContext(Dispatchers.IO) {
        cache.get(url)?.let { return@withContext it }
        runCatching {
            val request = Request.Builder().url(url).get().build()
            // use closes the response on every return path.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val bytes = response.body?.bytes() ?: return@use null
                // Failed requests or undecodable bodies return null uncached, so a later load
                // tries again.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@use null
                cache.put(url, bitmap)
                bitmap
            }
        }.getOrNull()
    }
}
