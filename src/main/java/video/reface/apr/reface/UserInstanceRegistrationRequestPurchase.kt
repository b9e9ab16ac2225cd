/*
 * One purchase entry, with application, subscription id and token, listed inside
 * UserInstanceRegistrationRequest.
 */
package video.reface.apr.reface

data class UserInstanceRegistrationRequestPurchase(
    val applicationId: String,
    val subscriptionId: String,
    val purchaseToken: String
)
