/*
 * Wrappers for LiveData values: LiveResult tells success, failure or loading, and Event lets only
 * the first reader consume a value.
 */
package video.reface.apr.util

/**
 * State of a load posted to LiveData. Not sealed: screens handle only the states they show, and
 * Kotlin 1.7 rejects a `when` statement that leaves out a subclass of a sealed class.
 */
abstract class LiveResult<T> {
    class Success<T>(val value: T) : LiveResult<T>()
    /**
     * exception may be null when a failure has no cause.
     */
    class Failure<T>(val exception: Throwable? = null) : LiveResult<T>()
    class Loading<T> : LiveResult<T>()
}

/**
 * LiveData value that is meant to be handled once, e.g. a one-off result shown as a message.
 */
class Event<out T>(private val content: T) {
    private var handled = false

    /**
     * The first call returns content and marks it handled; every later call returns null, so a
     * value delivered again is acted on once.
     */
    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}
