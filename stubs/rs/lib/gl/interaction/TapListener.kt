// Stand-in for the GL engine's tap listener: start(target, callback) watches an interactive display
// object's motion events and hands a press followed by a release to the callback; stop() ends it.
package rs.lib.gl.interaction

import android.view.MotionEvent
import rs.lib.mp.display.InteractiveObject
import rs.lib.mp.display.TouchEvent

class TapListener {
    interface Callback {
        fun handle(e: TouchEvent)
    }

    private var target: InteractiveObject? = null
    private var callback: Callback? = null
    private var pressed = false
    private val onMotion = { e: TouchEvent? ->
        when (e!!.action) {
            MotionEvent.ACTION_DOWN -> pressed = true
            MotionEvent.ACTION_UP -> if (pressed) {
                pressed = false
                callback?.handle(e)
            }
        }
    }

    fun start(target: InteractiveObject, callback: Callback) {
        this.target = target
        this.callback = callback
        target.onMotion.add(onMotion)
    }

    fun stop() {
        target?.onMotion?.remove(onMotion)
        target = null
        callback = null
    }
}
