package tr.com.zenvarel.cardplease.data.model

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Localized labels are keyed by language tag.
 * Pick the best tag for the current app language with `localizedLabel(locale)`.
 */
@Serializable
data class FieldCatalogItem(
    val key: String,
    val type: String,
    val labels: Map<String, String> = emptyMap(),
    @SerialName("contact_mapping") val contactMapping: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
) {
    // Falls back from the base language to English, then any label, then the key.
    fun localizedLabel(locale: String): String {
        // Only the lowercased text before the first hyphen is looked up, so "pt-BR" finds "pt".
        // Keys with a region or capital letters never match here.
        val base = locale.lowercase(Locale.ROOT).substringBefore("-")
        return labels[base] ?: labels["en"] ?: labels.values.firstOrNull() ?: key
    }
}
