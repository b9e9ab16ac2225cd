/*
 * Routes the launch to the first screen the user needs, but only when Google Play services report
 * SUCCESS; otherwise it shows a dialog whose OK closes the task. proceed() picks LegalActivity
 * until legalAgreed is set. After that it opens NewImageActivity for an empty selectedFaceId and
 * HomeActivity otherwise, then finishes the splash.
 */
package video.reface.apr.firstscreens

import android.content.Intent
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import jx.custom.Message
import video.reface.apr.BaseActivity
import video.reface.apr.R
import video.reface.apr.refaceApp
import video.reface.apr.home.HomeActivity
import video.reface.apr.newimage.NewImageActivity
import video.reface.apr.util.dialogOk

class SplashScreenActivity : BaseActivity() {

    private fun proceed() {
        startActivity(
            if (refaceApp(this).prefs.legalAgreed) {
                if (refaceApp(this).prefs.selectedFaceId == "") {
                    Intent(this, NewImageActivity::class.java)
                } else {
                    Intent(this, HomeActivity::class.java)
                }
            } else Intent(this, LegalActivity::class.java)
        )
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies when the activity's window is
        // created.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        AppsFlyerLib.getInstance().sendDeepLinkData(this)
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        ) {
            proceed()
        } else {
            dialogOk(this, R.string.dialog_no_googleplay_title, R.string.dialog_no_googleplay_message) {
                finishAndRemoveTask()
            }
        }
        // This runs on both branches, after proceed() or after the dialog is shown.
        Message.Start(this)
    }
}
