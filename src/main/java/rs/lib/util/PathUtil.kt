package rs.lib.util

import java.io.File

/**
 * On Android the separator is '/', so paths come back unchanged.
 */
object PathUtil {
    /**
     * A server path such as "a/b.png" in the local file system's form.
     */
    @JvmStatic
    fun toLocalPath(path: String): String = path.replace('/', File.separatorChar)
}
