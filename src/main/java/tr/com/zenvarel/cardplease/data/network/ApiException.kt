/*
 * Exception type that carries an HTTP status code and a string error code with its message.
 */
package tr.com.zenvarel.cardplease.data.network

class ApiException(
    val statusCode: Int,
    val code: String,
    override val message: String
) : Exception(message)
