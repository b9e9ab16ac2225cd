/*
 * Implements every BillingManager callback with an empty body. BillingManager uses it as the
 * default updates listener, so events are dropped until another listener is assigned.
 */
package video.reface.apr.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

object NoopBillingUpdatesListener : BillingManager.BillingUpdatesListener {
    override fun onBillingClientSetupFinished() = Unit

    override fun onPurchasesUpdated(purchases: List<Purchase>) = Unit

    override fun onPurchaseCancelled() = Unit

    override fun onPurchaseError(result: BillingResult) = Unit

    override fun onConsumeFinished(token: String, result: BillingResult) = Unit
}
