package tr.com.zenvarel.cardplease.ui.components

// A single field's "before → after" row in a card diff. [PhotoChange] carries the
// old and new photo URLs with their names; [TextChange] carries the old and new text.
sealed interface CardFieldDiff {
    val label: String

    data class TextChange(
        override val label: String,
        val oldValue: String?,
        val newValue: String?,
    ) : CardFieldDiff

    /**
     * Either photo URL may be null, but both names are always required.
     */
    data class PhotoChange(
        override val label: String,
        val oldPhotoUrl: String?,
        val newPhotoUrl: String?,
        val oldName: String,
        val newName: String,
    ) : CardFieldDiff
}
