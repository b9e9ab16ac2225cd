// Stand-in for Play Billing's BillingClient (com.android.billingclient 2.x API), because the store
// service these machines would talk to is missing. It answers unpaid: setup succeeds, SKU details
// come from the small product list below, queries find no purchase and a purchase flow ends without
// one. Only a test's own call (StandInStore.addPurchase) may hand the app a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

class BillingClient private constructor(
    internal val appContext: Context,
    private val listener: PurchasesUpdatedListener
) {
    // Callbacks come later on the main thread, as the library's do.
    private val handler = Handler(Looper.getMainLooper())
    private val purchases = mutableListOf<Purchase>()

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        handler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, "")) }
    }

    fun endConnection() {
        isReady = false
    }

    fun isFeatureSupported(feature: String): BillingResult =
        if (feature == FeatureType.SUBSCRIPTIONS) answer() else BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "")

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val result = answer()
        val details = if (isReady) PRODUCTS.filter { it.type == params.skuType && it.sku in params.skusList } else null
        handler.post { listener.onSkuDetailsResponse(result, details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = answer()
        if (isReady) {
            handler.post {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "no store here: the flow ends unpaid"), null)
            }
        }
        return result
    }

    fun queryPurchases(@SkuType skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(answer(), if (isReady) purchases.filter { typeOf(it.sku) == skuType }.toMutableList() else null)

    fun queryPurchaseHistoryAsync(@SkuType skuType: String, listener: PurchaseHistoryResponseListener) {
        val result = answer()
        val records = purchases.filter { typeOf(it.sku) == skuType }.map { PurchaseHistoryRecord(it.originalJson, it.signature) }
        handler.post { listener.onPurchaseHistoryResponse(result, if (isReady) records else null) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val result = if (purchases.any { it.purchaseToken == params.purchaseToken }) answer() else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "")
        handler.post { listener.onAcknowledgePurchaseResponse(result) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val owned = purchases.removeAll { it.purchaseToken == params.purchaseToken }
        val result = if (owned) answer() else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "")
        handler.post { listener.onConsumeResponse(result, params.purchaseToken) }
    }

    // A purchase made outside the app's flow is pushed to the listener, as the store does.
    internal fun deliver(purchase: Purchase) {
        purchases += purchase
        handler.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""), listOf(purchase)) }
    }

    private fun answer() =
        if (isReady) BillingResult(BillingResponseCode.OK, "") else BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected")

    private fun typeOf(sku: String) = PRODUCTS.find { it.sku == sku }?.type ?: SkuType.INAPP

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build(): BillingClient =
            BillingClient(context.applicationContext, listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
                .also { clients += it }
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    annotation class SkuType {
        companion object {
            const val INAPP = "inapp"
            const val SUBS = "subs"
        }
    }

    companion object {
        internal val clients: MutableSet<BillingClient> = Collections.newSetFromMap(WeakHashMap())

        // The store's product list for this app: subscriptions with US prices.
        private val PRODUCTS = listOf(
            "video.reface.apr.bro_monthly_699" to 6_990_000L,
            "video.reface.apr.bro_weekly_399" to 3_990_000L,
            "video.reface.apr.bro_annual_3999" to 39_990_000L,
            "video.reface.apr.bro_weekly_299" to 2_990_000L
        ).map { (sku, micros) ->
            SkuDetails(
                JSONObject()
                    .put("productId", sku)
                    .put("type", SkuType.SUBS)
                    .put("price", "$" + "%.2f".format(java.util.Locale.US, micros / 1_000_000.0))
                    .put("price_amount_micros", micros)
                    .put("price_currency_code", "USD")
                    .toString()
            )
        }

        fun newBuilder(context: Context) = Builder(context)
    }
}

/**
 * The stand-in store's test hook; the app never calls it. It hands a purchase to the billing
 * clients of the given app, as a purchase made outside the app would arrive.
 */
object StandInStore {
    fun addPurchase(context: Context, purchase: Purchase) {
        BillingClient.clients.filter { it.appContext == context.applicationContext }.forEach { it.deliver(purchase) }
    }
}
