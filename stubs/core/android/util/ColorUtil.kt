// Stand-in for the GL engine's colour utilities: parse(text, default) reads "#rrggbb" or "0xrrggbb".
package core.android.util

object ColorUtil {
    @JvmStatic
    fun parse(text: String, defaultColor: Int): Int =
        text.trim().removePrefix("#").removePrefix("0x").toLongOrNull(16)?.toInt() ?: defaultColor
}
