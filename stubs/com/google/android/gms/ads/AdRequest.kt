// A stand-in for the Mobile Ads request (com.google.android.gms.ads), because an ad service is not
// rebuilt here: it carries nothing, as the stand-in InterstitialAd loads no ad.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}
