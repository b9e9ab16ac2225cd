/*
 * Logging helpers: breadcrumbs go to Log.d and errors to Log.e, each with an overload that takes
 * its tag from the receiver.
 */
package video.reface.apr.util

import android.util.Log

/**
 * Crash-report trail: each step goes to the log.
 */
fun breadcrumb(tag: String, data: String) {
    Log.d(tag, data)
}

/**
 * Tagged with the receiver when it is a String, else with the receiver's class name.
 */
fun Any.breadcrumb(data: String) = breadcrumb(this as? String ?: javaClass.simpleName, data)

/**
 * throwable is optional; with null, only the message is logged.
 */
fun sentryError(tag: String, message: String, throwable: Throwable? = null) {
    Log.e(tag, message, throwable)
}

/**
 * A String receiver becomes the tag itself, so "tag".sentryError(m, e) logs exactly like
 * sentryError("tag", m, e).
 */
fun Any.sentryError(message: String, throwable: Throwable) =
    sentryError(this as? String ?: javaClass.simpleName, message, throwable)
