/*
 * Drives the first screens under Robolectric. Each routing check builds a fresh splash and reads
 * the class of the activity it started. A shadowed Google Play Services check decides whether the
 * splash routes at all or shows an error dialog instead. The legal screen is checked by clicking
 * its boxes and OK button. The tests read and write the application's prefs, so where the splash
 * routes depends on the prefs the same test set just before.
 */
package video.reface.apr.firstscreens

import android.content.DialogInterface
import android.os.Looper
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.backend.ShadowGoogleApiAvailability
import video.reface.apr.home.HomeActivity
import video.reface.apr.newimage.NewImageActivity

/** Routing from the splash, and legal consent. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class FirstScreensTest {

    /**
     * The running RefaceApp; its prefs are both the input to the splash's routing and the place
     * where consent is stored.
     */
    private val app = ApplicationProvider.getApplicationContext<RefaceApp>()

    /**
     * Builds a new splash through create, start and resume each time, so it reads the prefs as
     * they are now. Returns the class name of the activity it started, or null if it started none.
     */
    private fun nextScreenFromSplash(): String? {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun splashRoutesByPrefs() {
        // Play Services is reported available, so the splash routes instead of showing its error
        // dialog.
        ShadowGoogleApiAvailability.availability = ConnectionResult.SUCCESS
        // Each step adds one pref and builds a new splash. With no consent it goes to
        // LegalActivity, with consent but no chosen face to NewImageActivity, and with both to
        // HomeActivity.
        assertEquals(LegalActivity::class.java.name, nextScreenFromSplash())
        app.prefs.legalAgreed = true
        assertEquals(NewImageActivity::class.java.name, nextScreenFromSplash())
        app.prefs.selectedFaceId = "face-1"
        assertEquals(HomeActivity::class.java.name, nextScreenFromSplash())
    }

    @Test
    fun splashWithoutPlayServicesShowsDialogAndEnds() {
        // With Play Services missing, the splash starts nothing and stays open until the dialog's
        // positive button is pressed.
        ShadowGoogleApiAvailability.availability = ConnectionResult.SERVICE_MISSING
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertNull(shadowOf(splash).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(splash.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work that the button click queued on the main looper before checking that the
        // splash is finishing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun legalOkNeedsBothBoxesAndStoresConsent() {
        val legal = Robolectric.buildActivity(LegalActivity::class.java).setup().get()
        val ok = legal.findViewById<MaterialButton>(R.id.buttonOk)
        // Ticking only one box must leave OK disabled; ticking the second enables it. Tapping OK
        // then stores legalAgreed, opens NewImageActivity and finishes the legal screen.
        legal.findViewById<CheckBox>(R.id.checkFace).performClick()
        assertFalse(ok.isEnabled)
        legal.findViewById<CheckBox>(R.id.checkTerms).performClick()
        assertTrue(ok.isEnabled)
        ok.performClick()
        assertTrue(app.prefs.legalAgreed)
        assertEquals(NewImageActivity::class.java.name, shadowOf(legal).nextStartedActivity.component?.className)
        assertTrue(legal.isFinishing)
    }
}
