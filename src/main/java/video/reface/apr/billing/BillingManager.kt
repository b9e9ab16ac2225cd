package video.reface.apr.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase

import video.reface.apr.util.toJSONObjectOrNull

/**
 * Null if originalJson doesn't parse. -42 if it parses but has no purchaseState key.
 */
fun Purchase.purchaseState(): Int? =
    originalJson.toJSONObjectOrNull()?.optInt("purchaseState", -42)

/**
 * Only state 0 counts as active. A null state or the -42 default gives false.
 */
fun Purchase.isActive(): Boolean {
    val state = this.purchaseState()
    if (state == 0)
        return true
    return false
}

/**
 * Codes not listed keep their number, as UNKNOWN(n), so nothing is lost in logs.
 */
fun Int.toNiceString(): String =
    when (this) {
        BillingClient.BillingResponseCode.OK -> "OK"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        BillingClient.BillingResponseCode.ERROR -> "ERROR"
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
        BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
        else -> "UNKNOWN($this)"
    }
