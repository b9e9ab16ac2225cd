/*
 * Adds a one-shot observer to a LiveData.
 */
package video.reface.apr.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * Hands the first value to observer, then stops observing.
 */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: Observer<T>) {
    observe(owner, object : Observer<T> {
        override fun onChanged(t: T) {
            // The observer is removed before the value is delivered, so a value posted from inside
            // observer does not reach it again. If the LiveData already holds a value, that value
            // is the one delivered.
            removeObserver(this)
            observer.onChanged(t)
        }
    })
}
