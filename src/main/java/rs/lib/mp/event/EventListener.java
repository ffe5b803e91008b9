package rs.lib.mp.event;

/**
 * Receives what a Signal or an EventValue dispatches.
 */
public interface EventListener<T> {
    /**
     * Called on the dispatching thread, with null when nothing was posted.
     */
    void onEvent(T value);
}
