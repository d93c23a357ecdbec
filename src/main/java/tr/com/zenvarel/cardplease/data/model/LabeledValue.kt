/*
 * Serializable pair of label and value strings whose keys match the property names.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LabeledValue(val label: String, val value: String)
