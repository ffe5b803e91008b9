// Stand-in for the GL engine's container and stage: the display tree, the stage's renderer,
// its half-day tick signal and a frame that initialises and renders the GL display objects.
package rs.lib.mp.display

import core.android.texture.Renderer
import k.a.a0.d_2
import rs.lib.mp.c0.a
import rs.lib.mp.c0.b_2
import rs.lib.mp.c0.e_2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

open class Container : b_2() {
    val children = ArrayList<a>()

    fun addChild(child: a) {
        children.add(child)
        child.parent = this
        child.attachStage(stage)
    }

    fun getChildByNameOrNull(name: String): a? = children.firstOrNull { it.name == name }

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

    private fun render(o: a) {
        if (o is d_2) {
            val p = o.localToGlobal(e_2())
            val w = renderer.t()
            val h = renderer.m()
            o.render(floatArrayOf(2 / w, 0f, 0f, 0f, 0f, -2 / h, 0f, 0f, 0f, 0f, 1f, 0f, 2 * p.a / w - 1, 1 - 2 * p.b / h, 0f, 1f))
        }
        if (o is Container) o.children.forEach { render(it) }
    }
}
