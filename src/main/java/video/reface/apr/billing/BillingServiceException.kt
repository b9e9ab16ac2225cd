/*
 * Exception whose message lists the word error, the code's name, the number in parentheses and
 * then the debug message.
 */
package video.reface.apr.billing

import com.android.billingclient.api.BillingResult

class BillingServiceException(response: BillingResult) :
    Exception("error " + response.responseCode.toNiceString() + " (" + response.responseCode + ") " + response.debugMessage)
