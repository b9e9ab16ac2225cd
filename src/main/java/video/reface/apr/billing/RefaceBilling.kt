/*
 * Wraps one BillingManager and turns its callbacks into Rx streams: each callback becomes an event
 * on billingEvents, and each purchase list replaces the one in purchases, from which the purchased
 * and pending flags are derived. The manager starts during construction; setup finishing then
 * triggers a purchase query. A purchase flow is recorded before it starts, so one analytics event
 * can be logged when a matching active purchase arrives.
 */
package video.reface.apr.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import video.reface.apr.analytics.Analytics

/**
 * The app's billing object, built once by RefaceApp over one BillingManager. The manager's
 * callbacks become billingEvents, and the verified purchases it reports give broPurchased and
 * pending.
 */
class RefaceBilling(private val context: Context) : BillingManager.BillingUpdatesListener {

    /**
     * This is a PublishSubject, so events sent before a subscriber attaches are lost; late
     * subscribers read broPurchased or pending for the current state.
     */
    private val events = PublishSubject.create<BillingEvent>()
    val billingEvents: Observable<BillingEvent> = events

    /**
     * Starts as an empty list, so the getters below never meet null and report false before the
     * store answers.
     */
    private val purchases = BehaviorSubject.createDefault<List<Purchase>>(emptyList())

    val broPurchasedRx: Observable<Boolean> = purchases.map { list -> list.any { it.isActive() } }

    val broPurchased: Boolean
        get() = purchases.value!!.any { it.isActive() }

    val pending: Boolean
        get() = purchases.value!!.any { it.purchaseState == Purchase.PurchaseState.PENDING }

    /**
     * Property initializers run in order, so the manager exists before skuDetails uses it, and the
     * init block starts it only after every field is set.
     */
    private val manager = BillingManager(context, this)

    /**
     * Each subscription queries the store again.
     */
    val skuDetails: Single<List<SkuDetails>> = manager
        .querySkuDetailsRx(BillingClient.SkuType.SUBS, SUBSCRIPTIONS)
        .map { it.skuDetailsList }

    /**
     * The flow in progress, kept for the analytics call once its purchase arrives.
     */
    private var flow: Flow? = null

    private class Flow(val skuDetails: SkuDetails, val previousScreen: String, val screenType: String)

    init {
        manager.start()
    }

    fun initiatePurchaseFlow(activity: Activity, skuDetails: SkuDetails, previousScreen: String?, screenType: String) {
        // A new flow replaces any earlier unfinished one; a null previous screen is logged as an
        // empty string.
        flow = Flow(skuDetails, previousScreen.orEmpty(), screenType)
        manager.initiatePurchaseFlow(activity, skuDetails)
    }

    override fun onBillingClientSetupFinished() {
        events.onNext(BillingEvent(BillingEvent.onBillingClientSetupFinished))
        manager.queryPurchases()
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        val verified = purchases.toList()
        this.purchases.onNext(verified)
        flow?.let { flow ->
            val sku = flow.skuDetails.sku
            // Analytics is logged only when the list holds an active purchase of the flow's SKU,
            // and clearing the flow first makes that happen once; other updates leave the flow
            // waiting.
            if (verified.any { it.sku == sku && it.isActive() }) {
                this.flow = null
                // Converts micros to currency units: 2 990 000 micros gives 2.99.
                val price = flow.skuDetails.priceAmountMicros / 1_000_000.0
                val analytics = Analytics.create(context)
                if (sku in DoublicatProducts.SKUS_WITH_TRIAL) {
                    analytics.logStartTrial(sku, price, flow.previousScreen, flow.screenType)
                } else {
                    analytics.logSubscribeSuccess(sku, price, flow.previousScreen, flow.screenType)
                }
            }
        }
        // Sent after purchases is updated, so a listener to this event already sees the new
        // broPurchased.
        events.onNext(BillingEvent(BillingEvent.onPurchasesUpdated, purchases = verified))
    }

    override fun onPurchaseCancelled() {
        // Cancel and error both drop the flow, so a later purchase of that SKU logs no analytics
        // event.
        flow = null
        events.onNext(BillingEvent(BillingEvent.onPurchaseCancelled))
    }

    override fun onPurchaseError(result: BillingResult) {
        flow = null
        events.onNext(BillingEvent(BillingEvent.onPurchaseError, result = result))
    }

    override fun onConsumeFinished(token: String, result: BillingResult) {
        events.onNext(BillingEvent(BillingEvent.onConsumeFinished, result = result, token = token))
    }

    companion object {
        private val SUBSCRIPTIONS = listOf(
            DoublicatProducts.SKU_BRO_WEEKLY_299,
            DoublicatProducts.SKU_BRO_WEEKLY_399,
            DoublicatProducts.SKU_BRO_MONTHLY_699,
            DoublicatProducts.SKU_BRO_ANNUAL_3999
        )
    }
}
