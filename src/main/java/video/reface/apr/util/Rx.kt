/*
 * Small RxJava helpers: tying a subscription to a CompositeDisposable, marking one that is kept on
 * purpose, and a timeout that fails with a named message.
 */
package video.reface.apr.util

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The subscription is disposed when the composite is cleared or disposed.
 */
fun Disposable.disposedBy(disposables: CompositeDisposable) {
    disposables.add(this)
}

/**
 * Marks a subscription that is left to run to its end: nothing keeps or disposes it.
 */
@Suppress("unused")
@JvmName("disposableNeverDispose")
fun Disposable.neverDispose() = Unit

/**
 * Has no effect at run time; it only marks the call site.
 */
fun neverDispose(disposable: Disposable) = disposable.neverDispose()

/**
 * Fails with a TimeoutException naming what took too long.
 */
fun <T> Single<T>.timeout(time: Long, unit: TimeUnit, what: String): Single<T> =
    timeout(time, unit, Single.error<T>(TimeoutException("$what timed out after $time $unit")))
