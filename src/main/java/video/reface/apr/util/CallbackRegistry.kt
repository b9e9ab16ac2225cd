/*
 * Keeps callbacks in memory under random UUID strings. A dialog stores only the string and looks
 * the callback up later; hosts expose their registry through HasCallbackRegistry.
 */
package video.reface.apr.util

import java.util.UUID

/**
 * Lets a dialog reach a callback of its host through an id kept in its arguments (a callback
 * object itself cannot go into a Bundle).
 */
class CallbackRegistry {
    private val callbacks = mutableMapOf<String, Any>()

    /**
     * Every call makes a new id, so registering the same callback twice gives two entries. Nothing
     * in the class removes an entry.
     */
    fun register(callback: Any): String = UUID.randomUUID().toString().also { callbacks[it] = callback }

    /**
     * A null or unknown id gives null. The result is untyped, so the caller must cast it.
     */
    operator fun get(id: String?): Any? = callbacks[id]
}

interface HasCallbackRegistry {
    val callbackRegistry: CallbackRegistry
}
