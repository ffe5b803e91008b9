// Stand-in for the GL engine's texture atlas: named frames of one texture.
package rs.lib.gl.atlas

import core.android.texture.BaseTexture
import core.android.texture.SubTexture
import rs.lib.mp.c0.f_2

class TextureAtlas(val texture: BaseTexture?, private val frames: Map<String, f_2>) {
    fun getTexture(name: String) = SubTexture(texture, frames[name] ?: throw IllegalArgumentException("No frame $name"))
}
