// Stand-in for the GL engine's shader, quad, textures, vectors and rotation, under the names the
// water layer uses: a = rotation, b_2 = quad, c_2 = shader, d_2 = texture from a file, e_2 = vec2,
// f_2 = colour, g_2 = vec4. They hold what they are given so it can be read back; nothing is drawn.
package m.d.i.c

import android.content.Context
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Rotation: a(z, x, y) sets it from angles in degrees, b() gives the 3x3 matrix (column-major). */
class a {
    private val m = FloatArray(9)

    fun a(z: Float, x: Float, y: Float) {
        val cz = cos(Math.toRadians(z.toDouble())).toFloat()
        val sz = sin(Math.toRadians(z.toDouble())).toFloat()
        val cx = cos(Math.toRadians(x.toDouble())).toFloat()
        val sx = sin(Math.toRadians(x.toDouble())).toFloat()
        // Rz * Rx; y is not used by the water layer (it passes 0)
        floatArrayOf(cz, sz, 0f, -sz * cx, cz * cx, sx, sz * sx, -cz * sx, cx).copyInto(m)
    }

    fun b() = m
}

/** Quad: a(vertexRect, textureRect) draws it; the stand-in keeps the last rectangles. */
class b_2 {
    var vertexRect: rs.lib.mp.c0.f_2? = null
    var textureRect: rs.lib.mp.c0.f_2? = null

    fun a(vertex: rs.lib.mp.c0.f_2, texture: rs.lib.mp.c0.f_2) {
        vertexRect = vertex
        textureRect = texture
    }
}

/** Shader from a file with defines; a() uses it, f..k set float, mat3, mat4, vec2, vec3, vec4 uniforms, e() disposes. */
class c_2(context: Context, val path: String, defs: List<String>) {
    val defs = ArrayList(defs)
    val uniforms = HashMap<String, FloatArray>()
    var isDisposed = false

    /** Uses the shader: it becomes GL's current program. */
    fun a() {
        current = this
    }

    fun f(name: String, value: Float) {
        uniforms[name] = floatArrayOf(value)
    }

    fun g(name: String, value: FloatArray, count: Int) = set(name, value)
    fun h(name: String, value: FloatArray, count: Int) = set(name, value)
    fun i(name: String, value: FloatArray, count: Int) = set(name, value)
    fun j(name: String, value: FloatArray, count: Int) = set(name, value)
    fun k(name: String, value: FloatArray, count: Int) = set(name, value)

    private fun set(name: String, value: FloatArray) {
        uniforms[name] = value.clone()
    }

    fun e() {
        isDisposed = true
    }

    companion object {
        /** The program in use, as GL keeps it. */
        var current: c_2? = null
    }
}

/** Texture from a file; a(unit) binds it, e() disposes. */
class d_2(context: Context, val path: String, repeat: Boolean, mipMaps: Boolean, premultiplied: Boolean) {
    var unit = -1
    var isDisposed = false

    fun a(unit: Int) {
        this.unit = unit
    }

    fun e() {
        isDisposed = true
    }
}

/** vec2: c() its array, f() x; b(degrees) a rotated copy, d(s) a scaled copy; a(v) adds, e() normalizes in place. */
class e_2(x: Float = 0f, y: Float = 0f) {
    private val v = floatArrayOf(x, y)

    fun c() = v
    fun f() = v[0]

    fun b(degrees: Float): e_2 {
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return e_2(v[0] * c - v[1] * s, v[0] * s + v[1] * c)
    }

    fun d(s: Float) = e_2(v[0] * s, v[1] * s)

    fun a(o: e_2) {
        v[0] += o.v[0]
        v[1] += o.v[1]
    }

    fun e() {
        val l = sqrt(v[0] * v[0] + v[1] * v[1])
        if (l > 0) {
            v[0] /= l
            v[1] /= l
        }
    }
}

/** Colour r, g, b in 0..1 from an RGB int or an array; d multiplies, c scales, b adds (new colours); a(i) a channel. */
class f_2(rgb: FloatArray) {
    private val v = rgb.copyOf(3)

    constructor(rgb: Int) : this(floatArrayOf((rgb shr 16 and 255) / 255f, (rgb shr 8 and 255) / 255f, (rgb and 255) / 255f))

    fun a(i: Int) = v[i]
    fun d(o: f_2) = f_2(FloatArray(3) { v[it] * o.v[it] })
    fun c(s: Float) = f_2(FloatArray(3) { v[it] * s })
    fun b(o: f_2) = f_2(FloatArray(3) { v[it] + o.v[it] })
}

/** vec4: c() its array, b(i) a component; a(v1, v2) adds v1 to x, y and v2 to z, w; e(s) scaled and d(s) less s (new). */
class g_2(x: Float = 0f, y: Float = 0f, z: Float = 0f, w: Float = 0f) {
    private val v = floatArrayOf(x, y, z, w)

    fun c() = v
    fun b(i: Int) = v[i]

    fun a(xy: e_2, zw: e_2) {
        v[0] += xy.c()[0]
        v[1] += xy.c()[1]
        v[2] += zw.c()[0]
        v[3] += zw.c()[1]
    }

    fun e(s: Float) = g_2(v[0] * s, v[1] * s, v[2] * s, v[3] * s)
    fun d(s: Float) = g_2(v[0] - s, v[1] - s, v[2] - s, v[3] - s)
}
