/*
 * Drives BuyActivity under Robolectric. open builds the screen with a previous_screen extra and
 * drains the main looper. Tests then read the plan texts, click the plan and buy buttons, or push
 * a purchase through StandInStore, and watch app.billing.billingEvents. Billing results are posted
 * to the main looper, so each action needs idle() before its assertions. The last test goes
 * through HomeActivity to check that a RESULT_OK return from the buy screen leads to ThanksDialog.
 */
package video.reface.apr.billing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInStore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import video.reface.apr.Config
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.home.HomeActivity

/** The paywall over the app's billing object and the Play Billing stand-in; ThanksDialog. */
@RunWith(RobolectricTestRunner::class)
class BuyActivityTest {

    private val app: RefaceApp = ApplicationProvider.getApplicationContext()


    /**
     * Runs every task queued on the main looper, so posted callbacks have finished before anything
     * is checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(): BuyActivity {
        val intent = Intent(app, BuyActivity::class.java).putExtra("previous_screen", "home")
        return Robolectric.buildActivity(BuyActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Reads the text of each id's TextView in the given order, so the result lines up slot by slot
     * with planIds.
     */
    private fun BuyActivity.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    /**
     * The order matters: the expected lists pair with these ids as first plan, second plan, then
     * the savings label.
     */
    private val planIds = intArrayOf(R.id.period1, R.id.price1, R.id.hint1, R.id.period2, R.id.price2, R.id.hint2, R.id.savePerc)

    @Test
    fun plansShowTheStorePricesForEachScreenType() {
        val annual = open()
        assertEquals(View.VISIBLE, annual.findViewById<View>(R.id.successElements).visibility)
        // Worked numbers: $39.99 / 12 = 3.3325, shown as $3.33 / month. Against $6.99 × 12 =
        // $83.88, 1 − 39.99/83.88 ≈ 0.523, shown as Save 52%.
        assertEquals(
            listOf("Annual", "$39.99", "$3.33 / month", "Monthly", "$6.99", "per month", "Save 52%"),
            annual.texts(*planIds)
        )

        // The remote config default must be set before open(), because only a newly built screen
        // reads it. Here $3.99 × 30 / 7 = $17.10 per month, and 1 − 6.99/17.10 ≈ 0.591 gives Save
        // 59%.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(Config.BUY_SCREEN_TYPE to "weekly_monthly"))
        assertEquals(
            listOf("Monthly", "$6.99", "per month", "Weekly", "$3.99", "$17.10 / month", "Save 59%"),
            open().texts(*planIds)
        )
    }

    @Test
    fun buyStartsAFlowThatEndsUnpaidAndTheScreenStays() {
        val activity = open()
        // Mapping to action makes the assertions compare only the kind of event, not the purchase
        // payload.
        val events = app.billing.billingEvents.map { it.action }.test()

        // The second plan is selected before buy is pressed, so the flow starts for that plan
        // rather than the default one.
        activity.findViewById<View>(R.id.plan2).performClick()
        activity.findViewById<View>(R.id.buttonBuy).performClick()
        idle()
        // The flow ends in exactly one onPurchaseCancelled with nothing bought, so the paywall
        // must stay open.
        events.assertValue(BillingEvent.onPurchaseCancelled)
        assertFalse(app.billing.broPurchased)
        assertFalse(activity.isFinishing)

        // The ended flow frees the button for another try.
        activity.findViewById<View>(R.id.buttonBuy).performClick()
        idle()
        // A second event proves the button accepts a new try; a button still locked by the first
        // flow would leave only one.
        events.assertValues(BillingEvent.onPurchaseCancelled, BillingEvent.onPurchaseCancelled)
    }

    @Test
    fun aPurchaseThePlaceholderKeyCannotVerifyLeavesTheUserUnpaid() {
        val activity = open()
        val events = app.billing.billingEvents.test()

        // The purchase JSON names the monthly SKU, and the signature below is not accepted by the
        // app's verify key, so billing must drop the purchase.
        val json = """{"productId":"${DoublicatProducts.SKU_BRO_MONTHLY_699}","purchaseToken":"token-1","purchaseState":0}"""
        StandInStore.addPurchase(app, Purchase(json, "c2lnbmF0dXJl"))
        idle()
        // Exactly one onPurchasesUpdated arrives. Its list is empty because verification removed
        // the only purchase.
        assertEquals(listOf(BillingEvent.onPurchasesUpdated), events.values().map { it.action })
        assertTrue(events.values().single().purchases!!.isEmpty())
        assertFalse(app.billing.broPurchased)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun thanksDialogShowsAfterAPaidReturnFromTheBuyScreen() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        home.findViewById<View>(R.id.buttonBro).performClick()
        // The bro button must start BuyActivity for a result under BUY_REQUEST, or the result
        // delivered below would not reach the home screen's handler.
        val buy = shadowOf(home).nextStartedActivityForResult
        assertEquals(BuyActivity.BUY_REQUEST, buy.requestCode)

        // The result is delivered between pause and resume, as Android does on returning to an
        // activity. This exercises code that waits for resume before touching the UI.
        controller.pause()
        shadowOf(home).receiveResult(buy.intent, Activity.RESULT_OK, null)
        controller.resume()
        idle()
        assertTrue(home.supportFragmentManager.fragments.any { it is ThanksDialog })
    }
}
