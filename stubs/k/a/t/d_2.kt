// Stand-in for the GL engine's colour utilities: j(text, default) parses "#rrggbb" or "0xrrggbb".
package k.a.t

object d_2 {
    @JvmStatic
    fun j(text: String, defaultColor: Int): Int =
        text.trim().removePrefix("#").removePrefix("0x").toLongOrNull(16)?.toInt() ?: defaultColor
}
