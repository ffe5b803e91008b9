/*
 * Checks every code point, so ideographs outside the basic plane count too.
 */
package rs.lib.util

object TextUtil {
    @JvmStatic
    fun containsIdeographs(text: String): Boolean = text.codePoints().anyMatch { Character.isIdeographic(it) }
}
