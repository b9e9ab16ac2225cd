/*
 * Handles Firebase Cloud Messaging callbacks. It passes Intercom pushes to the Intercom client and
 * sends each refreshed token to both AppsFlyer and Intercom.
 */
package video.reface.apr

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.intercom.android.sdk.push.IntercomPushClient

class OurFirebaseMessagingService : FirebaseMessagingService() {

    private val intercomPushClient: IntercomPushClient = IntercomPushClient()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data

        // Only messages that Intercom recognises as its own are handled; all other payloads are
        // ignored here.
        if (intercomPushClient.isIntercomPush(data)) {
            intercomPushClient.handlePush(application, data)
        }
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        // AppsFlyer gets the token for uninstall tracking, and Intercom gets it so that it can
        // deliver its pushes to this device.
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, refreshedToken)
        intercomPushClient.sendTokenToIntercom(application, refreshedToken)
    }
}
