/*
 * Unchecked exception carrying a numeric status, an error code and a non-null message.
 */
package win.taptap.musicmanager.client.api

class ApiException(val status: Int, val code: String, override val message: String) :
    RuntimeException(message)
