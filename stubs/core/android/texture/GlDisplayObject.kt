// Stand-in for the GL engine's display object that draws itself with GL: initialised once before
// its first frame and rendered with a transform; binding a texture to a unit draws nothing here.
package core.android.texture

import rs.lib.mp.display.InteractiveObject

open class GlDisplayObject : InteractiveObject() {
    private var glInitialized = false

    fun isGlInitialized() = glInitialized

    fun render(transform: FloatArray) {
        if (!glInitialized) {
            glInitialized = true
            doInit()
        }
        doRender(transform)
    }

    fun bindBaseTexture(texture: BaseTexture, filter: Int, unit: Int) {
    }

    open fun doInit() {
    }

    open fun doRender(transform: FloatArray) {
    }
}
