/*
 * Gives null as the content type for every item, whatever it is.
 */
package tr.com.zenvarel.cardplease.ui.screens

internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
