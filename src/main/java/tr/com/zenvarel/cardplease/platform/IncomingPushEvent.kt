/*
 * Plain value holding a parsed push's type, count and silent flag.
 */
package tr.com.zenvarel.cardplease.platform

data class IncomingPushEvent(
    val type: String,
    val count: Int,
    val silent: Boolean
)
