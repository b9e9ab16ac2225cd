// A stand-in for the Mobile Ads listener (com.google.android.gms.ads), because an ad service is not
// rebuilt here: the callbacks the app overrides, each doing nothing by default.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdLeftApplication() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}
