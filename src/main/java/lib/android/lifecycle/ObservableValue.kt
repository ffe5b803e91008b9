package lib.android.lifecycle

/**
 * A value that tells its listeners when set to something new.
 */
class ObservableValue<T>(private var value: T) : EventValue<T>() {
    fun get(): T = value

    fun set(value: T) {
        // Equal values, by equals, post nothing, so listeners never see a repeat.
        if (this.value == value) return
        this.value = value
        post(value)
    }
}
