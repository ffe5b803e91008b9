// Stand-in for the GL engine's tap listener: b(target, handler) watches an interactive display
// object's motion events and hands a press followed by a release to the handler; f() stops.
package rs.lib.gl.i

import android.view.MotionEvent
import rs.lib.mp.c0.b_2
import rs.lib.mp.c0.g_2

class l_2 {
    interface a {
        fun handle(e: g_2)
    }

    private var target: b_2? = null
    private var handler: a? = null
    private var pressed = false
    private val onMotion = { e: g_2? ->
        when (e!!.b()) {
            MotionEvent.ACTION_DOWN -> pressed = true
            MotionEvent.ACTION_UP -> if (pressed) {
                pressed = false
                handler?.handle(e)
            }
        }
    }

    fun b(target: b_2, handler: a) {
        this.target = target
        this.handler = handler
        target.onMotion.add(onMotion)
    }

    fun f() {
        target?.onMotion?.remove(onMotion)
        target = null
        handler = null
    }
}
