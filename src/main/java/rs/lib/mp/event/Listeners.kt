/*
 * Wraps a Kotlin lambda as an EventListener for callers that need that interface.
 */
package rs.lib.mp.event

object Listeners {
    @JvmStatic
    fun <T> create(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }
}

fun <T> createListener(block: (T) -> Unit): EventListener<T> = Listeners.create(block)
