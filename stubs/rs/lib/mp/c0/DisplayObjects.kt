// Stand-in for the GL engine's display objects, points, rectangles and motion events, under the
// names the landscape parts use: a = display object, b_2 = interactive display object, e_2 = point,
// f_2 = rectangle, g_2 = motion event.
package rs.lib.mp.c0

import core.android.texture.Renderer
import rs.lib.mp.display.Container
import rs.lib.mp.display.Stage
import rs.lib.mp.event.Signal

open class a {
    @JvmField
    var name: String? = null
    var visible = true
    var x = 0f
    var y = 0f
    var parent: Container? = null
    var stage: Stage? = null
        private set

    /** Colour multipliers r, g, b and offsets r, g, b, as the stage model fills them. */
    var colorTransform: FloatArray? = null

    fun requestColorTransform(): FloatArray = colorTransform ?: FloatArray(6).also { colorTransform = it }

    fun applyColorTransform() {
    }

    open fun getRenderer(): Renderer = (stage ?: throw IllegalStateException("$name is not on stage")).getRenderer()

    fun localToGlobal(p: e_2): e_2 {
        var o: a? = this
        while (o != null) {
            p.a += o.x
            p.b += o.y
            o = o.parent
        }
        return p
    }

    fun globalToLocal(p: e_2, out: e_2): e_2 {
        val origin = localToGlobal(e_2())
        out.a(p.a - origin.a, p.b - origin.b)
        return out
    }

    internal open fun attachStage(value: Stage?) {
        if (stage == value) return
        if (stage != null) doStageRemoved()
        stage = value
        if (value != null) doStageAdded()
    }

    fun dispose() {
        doDispose()
    }

    protected open fun doStageAdded() {
    }

    protected open fun doStageRemoved() {
    }

    protected open fun doDispose() {
    }
}

open class b_2 : a() {
    private var interactive = false
    private var myHitRect: f_2? = null
    val onMotion = Signal<g_2>()

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    fun getHitRect(): f_2? = myHitRect

    fun setHitRect(value: f_2?) {
        myHitRect = value
    }

    /** The engine hands a motion event over the object to it. */
    fun dispatchMotion(e: g_2) {
        if (!interactive) return
        doMotion(e)
        onMotion.dispatch(e)
    }

    protected open fun doMotion(e: g_2) {
    }
}

/** A point: a = x, b = y. */
class e_2(@JvmField var a: Float = 0f, @JvmField var b: Float = 0f) {
    fun a(x: Float, y: Float) {
        a = x
        b = y
    }
}

/** A rectangle: j, k = left, top; h, f = right, bottom; r, q set width and height; d copies. */
class f_2(var x: Float, var y: Float, var width: Float, var height: Float) {
    fun j() = x
    fun k() = y
    fun h() = x + width
    fun f() = y + height

    fun r(value: Float) {
        width = value
    }

    fun q(value: Float) {
        height = value
    }

    fun d(other: f_2) {
        x = other.x
        y = other.y
        width = other.width
        height = other.height
    }
}

/** A motion event: b() = action (MotionEvent's), g(), i() = stage x, y; d = consumed. */
class g_2(private val action: Int, private val x: Float, private val y: Float) {
    @JvmField
    var d = false

    fun b() = action
    fun g() = x
    fun i() = y
}
