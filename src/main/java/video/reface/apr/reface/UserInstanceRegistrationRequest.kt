/*
 * Groups an application id, a list of UserInstanceRegistrationRequestPurchase entries and several
 * identifier strings into one value.
 */
package video.reface.apr.reface

data class UserInstanceRegistrationRequest(

    val applicationId: String,
    val purchase_ids: List<UserInstanceRegistrationRequestPurchase>,
    val appsflyer_id: String,
    val instance_user_id: String,
    val intercom_id: String,
    val advertising_id: String
)
