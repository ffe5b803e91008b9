// Stand-in for the GL engine's renderer, texture manager, textures and sprite: they hold sizes,
// pixels and the load task builder; nothing is uploaded to GL.
package core.android.texture

import android.opengl.GLES20
import core.android.bitmap.PixelBuffer
import rs.lib.mp.display.InteractiveObject
import rs.lib.mp.display.Rectangle

/** The GL surface: its width and height in pixels. */
class Renderer(val width: Float, val height: Float) {
    @JvmField
    var textureFormat = GLES20.GL_RGBA
    val textureManager = TextureManager(this)
}

class TextureManager(val renderer: Renderer)

open class BaseTexture(val textureManager: TextureManager) {
    var pixelBuffer: PixelBuffer? = null
        private set
    var path: String? = null
        private set
    var isMipMapGenerated = false
    private var loadTaskBuilder: TextureLoadTask.Builder? = null

    val width get() = pixelBuffer?.width ?: 0
    val height get() = pixelBuffer?.height ?: 0

    fun setLoadTaskBuilder(builder: TextureLoadTask.Builder) {
        loadTaskBuilder = builder
    }

    /** Starts the task that loads the texture's pixels. */
    fun load(): TextureLoadTask = loadTaskBuilder!!.create().also { it.start() }

    fun setPixelBuffer(buffer: PixelBuffer, path: String, premultiplied: Boolean) {
        pixelBuffer = buffer
        this.path = path
    }

    fun dispose() {
        doDispose()
    }

    protected open fun doDispose() {
    }
}

/** A frame of an atlas texture. */
class SubTexture(val baseTexture: BaseTexture?, val frame: Rectangle)

class Sprite(val texture: SubTexture) : InteractiveObject() {
    var pivotX = 0f
    var pivotY = 0f
    var scaleX = 1f
    var scaleY = 1f
    val width get() = texture.frame.width
    val height get() = texture.frame.height
}
