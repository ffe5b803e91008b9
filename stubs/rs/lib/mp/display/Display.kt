// Stand-in for the GL engine's container and stage: the display tree, the stage's renderer,
// its half-day tick signal and a frame that initialises and renders the GL display objects.
package rs.lib.mp.display

import core.android.texture.GlDisplayObject
import core.android.texture.Renderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

open class Container : InteractiveObject() {
    val children = ArrayList<DisplayObject>()

    fun addChild(child: DisplayObject) {
        children.add(child)
        child.parent = this
        child.attachStage(stage)
    }

    fun getChildByNameOrNull(name: String): DisplayObject? = children.firstOrNull { it.name == name }

    override fun attachStage(value: Stage?) {
        super.attachStage(value)
        children.forEach { it.attachStage(value) }
    }
}

class Stage(private val renderer: Renderer) : Container() {
    val halfDayTickSignal = Signal<Event>()

    init {
        attachStage(this)
    }

    override fun getRenderer() = renderer

    /** Renders every GL display object, first initialising it, with a transform from its pixels to clip space. */
    fun renderFrame() {
        render(this)
    }

    private fun render(o: DisplayObject) {
        if (o is GlDisplayObject) {
            val p = o.localToGlobal(Point())
            val w = renderer.width
            val h = renderer.height
            o.render(floatArrayOf(2 / w, 0f, 0f, 0f, 0f, -2 / h, 0f, 0f, 0f, 0f, 1f, 0f, 2 * p.x / w - 1, 1 - 2 * p.y / h, 0f, 1f))
        }
        if (o is Container) o.children.forEach { render(it) }
    }
}
