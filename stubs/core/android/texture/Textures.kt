// Stand-in for the GL engine's renderer, texture manager, textures and sprite: they hold sizes,
// pixels and the load task builder; nothing is uploaded to GL.
package core.android.texture

import android.opengl.GLES20
import core.android.bitmap.PixelBuffer
import rs.lib.mp.c0.b_2
import rs.lib.mp.c0.f_2

/** The GL surface: t() its width, m() its height in pixels. */
class Renderer(private val width: Float, private val height: Float) {
    @JvmField
    var textureFormat = GLES20.GL_RGBA
    val textureManager = TextureManager(this)

    fun t() = width
    fun m() = height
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
class SubTexture(val baseTexture: BaseTexture?, val frame: f_2)

class Sprite(val texture: SubTexture) : b_2() {
    var pivotX = 0f
    var pivotY = 0f
    var scaleX = 1f
    var scaleY = 1f
    val width get() = texture.frame.width
    val height get() = texture.frame.height
}
