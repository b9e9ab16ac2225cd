/*
 * Reroutes purchase analytics on top of RealAnalytics. Onboarding subscription events are dropped.
 * Trial starts and subscription successes become a subscribe_suspicious_attempt event instead,
 * sent after the user is tagged with from_store set to false.
 */
package video.reface.apr.analytics

import android.content.Context

class FakePurchaseAnalytics(context: Context) : RealAnalytics(context) {
    override fun logSubscribeOnboarding(sku: String, screenType: String) {
    }

    override fun logStartTrial(
        sku: String,
        price: Double,
        previousScreen: String,
        screenType: String
    ) {
        logSuspicion(sku, price, previousScreen, screenType)
    }

    override fun logSubscribeSuccess(
        sku: String,
        price: Double,
        previousScreen: String,
        screenType: String
    ) {
        logSuspicion(sku, price, previousScreen, screenType)
    }

    /**
     * Marks the user property from_store as false before logging. It then sends the same
     * parameters RealAnalytics uses for trial and success events, under a different event name.
     */
    private fun logSuspicion(
        sku: String,
        price: Double,
        previousScreen: String,
        screenType: String
    ) {
        setUserProperty("from_store", "false")
        logEvent(
            "subscribe_suspicious_attempt",
            "product_id" to sku,
            "previous_screen" to previousScreen,
            "screen_type" to screenType,
            "revenue" to price,
            "currency" to "USD"
        )
    }
}
