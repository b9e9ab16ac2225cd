/*
 * Pairs a billing result with the SKU details list returned with it, so both travel as one value.
 */
package video.reface.apr.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails

data class SkuDetailsResponse(
    val response: BillingResult,
    val skuDetailsList: List<SkuDetails>
)
