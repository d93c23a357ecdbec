/*
 * Pairs an optional field's id and label with a separate searchKey string.
 */
package tr.com.zenvarel.cardplease.ui.screens

internal data class OptionalFieldOption(
    val id: String,
    val label: String,
    val searchKey: String,
)
