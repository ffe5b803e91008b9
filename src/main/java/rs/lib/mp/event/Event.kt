package rs.lib.mp.event

/**
 * An event that a listener may consume, telling the dispatcher that it was handled.
 */
open class Event {
    /**
     * Never reset, so each dispatch needs a new event.
     */
    var isConsumed = false
        private set

    fun consume() {
        isConsumed = true
    }
}

open class DataEvent(@JvmField val data: Any?) : Event()

/**
 * Carries what changed, for the listeners of a model's onChange.
 */
class DeltaEvent(@JvmField val delta: Any?) : Event()
