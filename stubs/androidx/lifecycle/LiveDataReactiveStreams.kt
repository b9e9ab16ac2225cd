// Stand-in for androidx.lifecycle:lifecycle-reactivestreams' LiveDataReactiveStreams, because the
// registry serves that library only at 2.10.0, where it is a Kotlin file facade whose
// fromPublisher(p) does not resolve from Kotlin (and needs a Kotlin 2 era lifecycle). Written from
// the app's calls: fromPublisher(publisher) gives a LiveData that subscribes while it has active
// observers, posts each item, and rethrows a publisher error on the main thread.
package androidx.lifecycle

import android.os.Handler
import android.os.Looper
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription
import java.util.concurrent.atomic.AtomicReference

object LiveDataReactiveStreams {

    @JvmStatic
    fun <T> fromPublisher(publisher: Publisher<T>): LiveData<T> = PublisherLiveData(publisher)

    private class PublisherLiveData<T>(private val publisher: Publisher<T>) : LiveData<T>() {

        private val current = AtomicReference<LiveSubscriber?>()

        override fun onActive() {
            val subscriber = LiveSubscriber()
            current.set(subscriber)
            publisher.subscribe(subscriber)
        }

        override fun onInactive() {
            current.getAndSet(null)?.cancel()
        }

        inner class LiveSubscriber : Subscriber<T> {
            private val subscription = AtomicReference<Subscription?>()

            override fun onSubscribe(s: Subscription) {
                if (subscription.compareAndSet(null, s) && current.get() === this) {
                    s.request(Long.MAX_VALUE)
                } else {
                    s.cancel()
                }
            }

            override fun onNext(item: T) {
                postValue(item)
            }

            override fun onError(t: Throwable) {
                current.compareAndSet(this, null)
                Handler(Looper.getMainLooper()).post {
                    throw RuntimeException("LiveData got an error from its publisher", t)
                }
            }

            override fun onComplete() {
                current.compareAndSet(this, null)
            }

            fun cancel() {
                subscription.getAndSet(null)?.cancel()
            }
        }
    }
}
