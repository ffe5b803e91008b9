package yo.lib.gl.stage.landscape

import rs.lib.mp.event.Signal

/**
 * Whether the landscape plays (animates); onPlayChange tells when that changes.
 */
class Landscape {
    @JvmField
    val onPlayChange = Signal<Boolean>()
    var isPlay = false
        set(value) {
            // Setting the same value again dispatches nothing; listeners see only changes.
            if (field == value) return
            field = value
            onPlayChange.dispatch(value)
        }
}
