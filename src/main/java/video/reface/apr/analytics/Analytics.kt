/*
 * Declares the event logging the app calls. create picks the implementation from the installer the
 * package manager records: RealAnalytics only when that installer is the Play Store package.
 */
package video.reface.apr.analytics

import android.content.Context

interface Analytics {
    fun logEvent(name: String)
    fun logEvent(name: String, vararg params: Pair<String, Any?>)
    fun logStartTrial(sku: String, price: Double, previousScreen: String, screenType: String)
    fun logSubscribeOnboarding(sku: String, screenType: String)
    fun logSubscribeSuccess(sku: String, price: Double, previousScreen: String, screenType: String)
    fun setUserProperty(key: String, value: String)

    companion object {
        private const val PLAY_STORE = "com.android.vending"

        /**
         * Purchases from an install that did not come from the Play Store are reported as
         * suspicious (FakePurchaseAnalytics).
         */
        @Suppress("DEPRECATION")
        fun create(context: Context): Analytics =
            if (context.packageManager.getInstallerPackageName(context.packageName) == PLAY_STORE) {
                RealAnalytics(context)
            } else {
                // A null installer name also lands here, since it never equals PLAY_STORE.
                FakePurchaseAnalytics(context)
            }
    }
}
