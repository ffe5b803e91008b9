// Stand-in for the GL engine's display objects, points, rectangles and motion events, as the
// landscape parts use them.
package rs.lib.mp.display

import core.android.texture.Renderer
import rs.lib.mp.event.Signal

open class DisplayObject {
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

    fun localToGlobal(p: Point): Point {
        var o: DisplayObject? = this
        while (o != null) {
            p.x += o.x
            p.y += o.y
            o = o.parent
        }
        return p
    }

    fun globalToLocal(p: Point, out: Point): Point {
        val origin = localToGlobal(Point())
        out.set(p.x - origin.x, p.y - origin.y)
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

open class InteractiveObject : DisplayObject() {
    private var interactive = false
    private var myHitRect: Rectangle? = null
    val onMotion = Signal<TouchEvent>()

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    fun getHitRect(): Rectangle? = myHitRect

    fun setHitRect(value: Rectangle?) {
        myHitRect = value
    }

    /** The engine hands a motion event over the object to it. */
    fun dispatchMotion(e: TouchEvent) {
        if (!interactive) return
        doMotion(e)
        onMotion.dispatch(e)
    }

    protected open fun doMotion(e: TouchEvent) {
    }
}

class Point(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f) {
    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }
}

class Rectangle(var x: Float, var y: Float, var width: Float, var height: Float) {
    val left get() = x
    val top get() = y
    val right get() = x + width
    val bottom get() = y + height

    fun copyFrom(other: Rectangle) {
        x = other.x
        y = other.y
        width = other.width
        height = other.height
    }
}

/** A motion event: its action (MotionEvent's) and stage x, y; consumed once handled. */
class TouchEvent(val action: Int, val x: Float, val y: Float) {
    @JvmField
    var consumed = false
}
