package lib.android.lifecycle

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * A value handed to the listeners when it is posted; dispose drops the listeners.
 */
open class EventValue<T> {
    private val signal = Signal<T>()

    /**
     * The default null reaches listeners even when T is not nullable.
     */
    fun post(value: T? = null) = signal.dispatch(value)

    fun add(listener: EventListener<in T>) = signal.add(listener)

    fun addListener(listener: EventListener<in T>) = signal.add(listener)

    fun removeListener(listener: EventListener<in T>) = signal.remove(listener)

    fun removeAllListeners() = signal.removeAll()

    /**
     * Same as removeAllListeners; later posts still run but reach no one.
     */
    fun dispose() = signal.removeAll()
}
