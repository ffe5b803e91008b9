// Stand-in for the GL engine's shader, quad, textures, vectors, colour and rotation, as the water
// layer uses them. They hold what they are given so it can be read back; nothing is drawn.
package rs.lib.gl.render

import android.content.Context
import rs.lib.mp.display.Rectangle
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Rotation: set(z, x, y) from angles in degrees; matrix is the 3x3 matrix (column-major). */
class Rotation {
    val matrix = FloatArray(9)

    fun set(z: Float, x: Float, y: Float) {
        val cz = cos(Math.toRadians(z.toDouble())).toFloat()
        val sz = sin(Math.toRadians(z.toDouble())).toFloat()
        val cx = cos(Math.toRadians(x.toDouble())).toFloat()
        val sx = sin(Math.toRadians(x.toDouble())).toFloat()
        // Rz * Rx; y is not used by the water layer (it passes 0)
        floatArrayOf(cz, sz, 0f, -sz * cx, cz * cx, sx, sz * sx, -cz * sx, cx).copyInto(matrix)
    }
}

/** Quad: draw(vertexRect, textureRect) draws it; the stand-in keeps the last rectangles. */
class Quad {
    var vertexRect: Rectangle? = null
    var textureRect: Rectangle? = null

    fun draw(vertex: Rectangle, texture: Rectangle) {
        vertexRect = vertex
        textureRect = texture
    }
}

/** Shader from a file with defines; use() makes it current, the setters set uniforms. */
class Shader(context: Context, val path: String, defs: List<String>) {
    val defs = ArrayList(defs)
    val uniforms = HashMap<String, FloatArray>()
    var isDisposed = false

    /** Uses the shader: it becomes GL's current program. */
    fun use() {
        current = this
    }

    fun setFloat(name: String, value: Float) {
        uniforms[name] = floatArrayOf(value)
    }

    fun setMat3(name: String, value: FloatArray, count: Int) = set(name, value)
    fun setMat4(name: String, value: FloatArray, count: Int) = set(name, value)
    fun setVec2(name: String, value: FloatArray, count: Int) = set(name, value)
    fun setVec3(name: String, value: FloatArray, count: Int) = set(name, value)
    fun setVec4(name: String, value: FloatArray, count: Int) = set(name, value)

    private fun set(name: String, value: FloatArray) {
        uniforms[name] = value.clone()
    }

    fun dispose() {
        isDisposed = true
    }

    companion object {
        /** The program in use, as GL keeps it. */
        var current: Shader? = null
    }
}

/** Texture from a file; bind(unit) binds it. */
class Texture(context: Context, val path: String, repeat: Boolean, mipMaps: Boolean, premultiplied: Boolean) {
    var unit = -1
    var isDisposed = false

    fun bind(unit: Int) {
        this.unit = unit
    }

    fun dispose() {
        isDisposed = true
    }
}

/** vec2; rotated and scaled give new vectors, add and normalize change this one. */
class Vector2(x: Float = 0f, y: Float = 0f) {
    val values = floatArrayOf(x, y)

    val x get() = values[0]

    fun rotated(degrees: Float): Vector2 {
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return Vector2(values[0] * c - values[1] * s, values[0] * s + values[1] * c)
    }

    fun scaled(s: Float) = Vector2(values[0] * s, values[1] * s)

    fun add(o: Vector2) {
        values[0] += o.values[0]
        values[1] += o.values[1]
    }

    fun normalize() {
        val l = sqrt(values[0] * values[0] + values[1] * values[1])
        if (l > 0) {
            values[0] /= l
            values[1] /= l
        }
    }
}

/** Colour r, g, b in 0..1 from an RGB int or an array; times, scaled and plus give new colours. */
class RgbColor(rgb: FloatArray) {
    private val v = rgb.copyOf(3)

    constructor(rgb: Int) : this(floatArrayOf((rgb shr 16 and 255) / 255f, (rgb shr 8 and 255) / 255f, (rgb and 255) / 255f))

    fun get(i: Int) = v[i]
    fun times(o: RgbColor) = RgbColor(FloatArray(3) { v[it] * o.v[it] })
    fun scaled(s: Float) = RgbColor(FloatArray(3) { v[it] * s })
    fun plus(o: RgbColor) = RgbColor(FloatArray(3) { v[it] + o.v[it] })
}

/** vec4; add(xy, zw) adds xy to x, y and zw to z, w; scaled and minus give new vectors. */
class Vector4(x: Float = 0f, y: Float = 0f, z: Float = 0f, w: Float = 0f) {
    val values = floatArrayOf(x, y, z, w)

    fun get(i: Int) = values[i]

    fun add(xy: Vector2, zw: Vector2) {
        values[0] += xy.values[0]
        values[1] += xy.values[1]
        values[2] += zw.values[0]
        values[3] += zw.values[1]
    }

    fun scaled(s: Float) = Vector4(values[0] * s, values[1] * s, values[2] * s, values[3] * s)
    fun minus(s: Float) = Vector4(values[0] - s, values[1] - s, values[2] - s, values[3] - s)
}
