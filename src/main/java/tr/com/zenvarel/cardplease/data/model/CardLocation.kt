package tr.com.zenvarel.cardplease.data.model

import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * A pinned place on a card; label is optional.
 */
@Serializable
data class CardLocation(
    val latitude: Double,
    val longitude: Double,
    val label: String? = null,
) {
    /** The label when it is not blank, else the coordinates, e.g. "41.008200, 28.978400". */
    fun displayText(): String =
        label?.trim()?.takeIf { it.isNotEmpty() }
            ?: String.format(Locale.US, "%.6f, %.6f", latitude, longitude)
}
