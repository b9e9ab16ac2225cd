/*
 * Gives the purchase screen two LiveData streams built from the app's billing object. One carries
 * product details wrapped as Loading, Success or Failure; the other carries the action names of
 * billing events. Each stream is built lazily on first access, and LiveDataReactiveStreams
 * subscribes to the source only while the LiveData has active observers.
 */
package video.reface.apr.billing

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams

import com.android.billingclient.api.SkuDetails

import io.reactivex.BackpressureStrategy
import io.reactivex.disposables.Disposable

import video.reface.apr.refaceApp
import video.reface.apr.util.LiveResult

class BuyViewModel(application: Application) : AndroidViewModel(application) {

    val skuDetails: LiveData<LiveResult<List<SkuDetails>>> by lazy { skuDetails() }

    val billingEvents: LiveData<String> by lazy { billingEvents() }

    private fun billingEvents(): LiveData<String> {
        // Starting with onPurchasesUpdated gives observers an action at once, before any real
        // billing event arrives.
        return LiveDataReactiveStreams.fromPublisher(
            refaceApp().billing.billingEvents
                .map { it.action }
                .startWith(BillingEvent.onPurchasesUpdated)
                .toFlowable(BackpressureStrategy.BUFFER)
        )
    }

    private var disposable: Disposable? = null

    private fun skuDetails(): LiveData<LiveResult<List<SkuDetails>>> {
        // A failed product query becomes a Failure value instead of an error, so the stream ends
        // normally after Loading and one result.
        return LiveDataReactiveStreams.fromPublisher(
            refaceApp().billing.skuDetails
                .toObservable()
                .map<LiveResult<List<SkuDetails>>> { LiveResult.Success(it) }
                .onErrorReturn { LiveResult.Failure(it) }
                .startWith(LiveResult.Loading())
                .toFlowable(BackpressureStrategy.BUFFER)
        )
    }

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }
}
