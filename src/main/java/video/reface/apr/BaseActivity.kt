/*
 * Base activity that records a breadcrumb at each lifecycle step, initializes the app UI and
 * analytics on create, and shows a thanks dialog after a successful activity result.
 * onActivityResult only sets a flag, and onResume, which Android calls after it, consumes that
 * flag, runs the show hook and shows the dialog, whose dismissal runs the other hook.
 */
package video.reface.apr

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import video.reface.apr.analytics.Analytics
import video.reface.apr.billing.ThanksDialog
import video.reface.apr.util.breadcrumb

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        const val SHOW_ADS = "SHOW_ADS"
    }

    lateinit var analytics: Analytics
    /**
     * Set in onActivityResult and cleared in onResume, so the dialog appears once for each
     * qualifying result.
     */
    private var showThanksDialog: Boolean = false
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == 42 && resultCode == Activity.RESULT_OK -> {
                showThanksDialog = true
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        breadcrumb(this@BaseActivity::class.java.simpleName, "onCreate")
        super.onCreate(savedInstanceState)
        refaceApp().initUI()
        // Assigned only here, so reading analytics before onCreate throws.
        analytics = Analytics.create(this)
    }

    override fun onDestroy() {
        breadcrumb(javaClass.simpleName, "onDestroy")
        super.onDestroy()
    }

    override fun onPause() {
        breadcrumb(javaClass.simpleName, "onPause")
        super.onPause()
    }

    // Hook for subclasses, called before the thanks dialog is shown
    open fun onShowThanksDialog() {
    }

    // Hook for subclasses, called when the thanks dialog is dismissed
    open fun onDismissThanksDialog() {
    }

    override fun onResume() {
        breadcrumb(javaClass.simpleName, "onResume")
        super.onResume()
        transitionOverrideOnResume()
        if (showThanksDialog) {
            // Cleared before showing, so a later resume does not show the dialog again.
            showThanksDialog = false
            onShowThanksDialog()
            ThanksDialog().setOnDismissListener {
                onDismissThanksDialog()
            }.show(supportFragmentManager, null)
        }
    }

    /**
     * Runs on every resume, and subclasses can override it to change or drop the fade.
     */
    open fun transitionOverrideOnResume() {
        overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out)
    }
}
