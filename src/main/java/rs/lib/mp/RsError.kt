package rs.lib.mp

/**
 * An error with the text shown to the user.
 */
open class RsError(message: String?, private val userMessage: String? = null, cause: Throwable? = null) :
    Exception(message, cause) {
    /**
     * Falls back to the technical message, then to an empty string.
     */
    fun getUserMessage(): String = userMessage ?: message ?: ""
}
