// A stand-in for the Mobile Ads interstitial (com.google.android.gms.ads), because an ad service is
// not rebuilt here and these machines reach no ad server: it loads no ad. Each loadAd reports
// onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread, so callers that wait for the ad go on.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(@Suppress("UNUSED_PARAMETER") context: Context) {

    var adUnitId: String? = null

    var adListener: AdListener? = null

    /** No ad is ever loaded. */
    val isLoaded: Boolean
        get() = false

    fun loadAd(@Suppress("UNUSED_PARAMETER") request: AdRequest) {
        // Posted, as a real load answers later: the caller sets its listener after loadAd.
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) }
    }

    /** Nothing is loaded, so there is nothing to show. */
    fun show() {
    }
}
