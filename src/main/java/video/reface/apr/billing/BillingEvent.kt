/*
 * Describes one billing notification. The action field holds one of the companion's names, and the
 * optional result, purchases and token carry whatever data that action needs, defaulting to null.
 */
package video.reface.apr.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

data class BillingEvent(
    val action: String,
    val result: BillingResult? = null,
    val purchases: List<Purchase>? = null,
    val token: String? = null
) {
    companion object {

        const val onBillingClientSetupFinished = "onBillingClientSetupFinished"
        const val onConsumeFinished = "onConsumeFinished"
        const val onPurchaseCancelled = "onPurchaseCancelled"

        const val onPurchaseError = "onPurchaseError"
        const val onPurchasesUpdated = "onPurchasesUpdated"
    }
}
