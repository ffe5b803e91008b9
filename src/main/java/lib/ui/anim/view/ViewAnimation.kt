package lib.ui.anim.view

import android.view.View
import rs.lib.mp.event.Signal

/**
 * Fades the view in over the duration, then dispatches onFinish.
 */
class ViewAnimation(private val view: View) {
    val onFinish = Signal<Any>()
    private var duration = 300L

    fun setDuration(value: Long) {
        duration = value
    }

    fun start() {
        // Starts from fully transparent, so an already visible view blinks out before fading in.
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(duration).withEndAction { onFinish.dispatch(Unit) }
    }
}
