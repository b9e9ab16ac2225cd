/*
 * Loads one interstitial ad, shows it as soon as it loads, and resolves a Single with true once
 * the ad is closed, fails to load, or has still not loaded after 10 seconds. No path emits false
 * or an error. The work is created on the main thread, and replay(1).refCount() lets concurrent
 * subscribers share one load.
 */
package video.reface.apr.billing

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import video.reface.apr.util.breadcrumb

class RxInterstitialAd(context: Context) {

    val adDone: Single<Boolean> =
        Single.create<Boolean> { emitter ->
            val ad = InterstitialAd(context)
            ad.adUnitId = "ca-app-pub-0000000000000000/0000000000"

            val adRequest = AdRequest.Builder().build()
            ad.loadAd(adRequest)

            // Gives up on the ad if it has not loaded within 10 seconds
            val timer = Single.timer(10L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!ad.isLoaded) {
                        // Detaching the listener stops a late load from calling show() after the
                        // caller has already been released.
                        ad.adListener = null
                        breadcrumb(TAG, "ad timeout")
                        emitter.onSuccess(true)
                    }
                }, {})

            ad.adListener = object : AdListener() {
                override fun onAdClicked() {
                }

                override fun onAdClosed() {
                    breadcrumb(TAG, "ad closed")
                    emitter.onSuccess(true)
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    breadcrumb(TAG, "ad error: $errorCode")
                    emitter.onSuccess(true)
                }

                override fun onAdLeftApplication() {
                }

                override fun onAdLoaded() {
                    // The Single stays pending while the ad is on screen, and only onAdClosed
                    // resolves it.
                    ad.show()
                }

                override fun onAdOpened() {
                    breadcrumb(TAG, "ad shown")
                }
            }

            // When every subscriber has disposed, this drops the listener and the timer so neither
            // can fire afterwards.
            emitter.setCancellable {
                ad.adListener = null
                timer.dispose()
            }
        }
            .subscribeOn(AndroidSchedulers.mainThread())
            .toObservable().replay(1).refCount().singleOrError()

    companion object {
        private val TAG = RxInterstitialAd::class.java.simpleName
    }
}
