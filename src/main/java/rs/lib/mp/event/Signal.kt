package rs.lib.mp.event

/**
 * Dispatches a value to its listeners in the order they were added. A listener is an EventListener
 * or a Kotlin function; a function reference can be removed by an equal reference.
 */
class Signal<T> {
    private class Entry(val listener: Any, val once: Boolean)

    private val entries = ArrayList<Entry>()

    fun add(listener: EventListener<in T>) {
        entries.add(Entry(listener, false))
    }

    fun add(listener: (T?) -> Unit) {
        entries.add(Entry(listener, false))
    }

    fun addListener(listener: EventListener<in T>) = add(listener)

    /**
     * Removed at its first dispatch.
     */
    fun addOnce(listener: EventListener<in T>) {
        entries.add(Entry(listener, true))
    }

    fun remove(listener: Any) {
        // Removes only the first match; one already due in a running dispatch is still called.
        val index = entries.indexOfFirst { it.listener == listener }
        if (index != -1) entries.removeAt(index)
    }

    fun removeAll() {
        entries.clear()
    }

    @JvmOverloads
    fun dispatch(value: T? = null) {
        // A copy, so listeners may add or remove listeners while the value is dispatched.
        for (entry in ArrayList(entries)) {
            // Dropped before the call, so a nested dispatch from inside it cannot run it twice.
            if (entry.once) entries.remove(entry)
            @Suppress("UNCHECKED_CAST")
            when (val listener = entry.listener) {
                is EventListener<*> -> (listener as EventListener<T?>).onEvent(value)
                else -> (listener as (T?) -> Unit)(value)
            }
        }
    }
}
