// Stand-in for the GL engine's texture atlas: named frames of one texture.
package rs.lib.gl.atlas

import core.android.texture.BaseTexture
import core.android.texture.SubTexture
import rs.lib.mp.display.Rectangle

class TextureAtlas(val texture: BaseTexture?, private val frames: Map<String, Rectangle>) {
    fun getTexture(name: String) = SubTexture(texture, frames[name] ?: throw IllegalArgumentException("No frame $name"))
}
