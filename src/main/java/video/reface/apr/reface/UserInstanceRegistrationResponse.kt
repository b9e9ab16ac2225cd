/*
 * Carries instance and customer user ids; the customer id may be null.
 */
package video.reface.apr.reface

data class UserInstanceRegistrationResponse(
    val instance_user_id: String,
    val customer_user_id: String?
)
