/*
 * Shows a subscription purchase screen. It fills its texts from remote config, plays a looping
 * remote video, waits for product details from BuyViewModel, then lets the user pick one of two
 * plans and starts the billing flow for that plan. The skuDetails observer swaps the progress
 * group for the success group, picks two products by fixed ids according to buyScreenType, fills
 * prices and a savings percent, and wires the plan and buy clicks. The billingEvents observer
 * clears the billingFlowLaunched guard and finishes with RESULT_OK or shows dialogs. currentPlan,
 * 1 or 2, indexes skuList and drives updateSelector, which moves the selector frame under the
 * chosen plan.
 */
package video.reface.apr.billing

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionManager
import com.android.billingclient.api.SkuDetails
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.NumberFormat
import java.util.Currency
import video.reface.apr.BaseActivity
import video.reface.apr.Config
import video.reface.apr.R
import video.reface.apr.refaceApp
import video.reface.apr.util.LiveResult
import video.reface.apr.util.SafeLinkMovementMethod
import video.reface.apr.util.dialogOk
import video.reface.apr.util.removeUnderlines
import video.reface.apr.util.sentryError

class BuyActivity : BaseActivity() {

    private lateinit var config: Config

    companion object {
        private val TAG = BuyActivity::class.java.simpleName
        const val BUY_REQUEST = 42
    }

    /**
     * Blocks a second purchase flow while one is running. It is set on a buy click and cleared by
     * the onPurchasesUpdated, onPurchaseCancelled and onPurchaseError events; any other event
     * string leaves it set.
     */
    private var billingFlowLaunched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = refaceApp().config

        setContentView(R.layout.activity_buy)
        findViewById<TextView>(R.id.preTitle).text = config.buyScreenTitleHint
        findViewById<TextView>(R.id.buyTitle).text = config.buyScreenTitle
        findViewById<CheckBox>(R.id.checkbox1)?.text = config.buyScreenOptOne
        findViewById<CheckBox>(R.id.checkbox2)?.text = config.buyScreenOptTwo
        findViewById<CheckBox>(R.id.checkbox3)?.text = config.buyScreenOptThree
        findViewById<TextView>(R.id.savePerc).text = config.buyScreenSavePercentsTitle
        findViewById<MaterialButton>(R.id.buttonBuy).text = config.buyScreenBroButton

        // The progress group stays visible until a Success result arrives, so a failed load never
        // shows the plans.
        findViewById<Group>(R.id.progressElements).visibility = View.VISIBLE
        findViewById<Group>(R.id.successElements).visibility = View.GONE

        // The terms and policy views share one movement method so that their embedded links
        // respond to taps.
        val linkMovementMethod = SafeLinkMovementMethod()
        listOf<TextView>(findViewById(R.id.terms), findViewById(R.id.policy))
            .forEach { textView ->
                textView.apply {
                    removeUnderlines()
                    movementMethod = linkMovementMethod
                }
            }

        val viewModel = ViewModelProvider(this).get(BuyViewModel::class.java)

        findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            finish()
        }

        findViewById<VideoView>(R.id.videoView)
            // remote video, served through the http cache proxy
            .setVideoURI(Uri.parse(refaceApp().httpCache.getProxyUrl(config.buyScreenVideo)))
        // loop
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener { mediaPlayer ->
            mediaPlayer.isLooping = true
        }
        // Keeps the video surface below the window rather than above it, so the views laid over
        // the video stay visible.
        findViewById<VideoView>(R.id.videoView).setZOrderOnTop(false)
        findViewById<VideoView>(R.id.videoView).start()

        // Any value other than "weekly_monthly", including an unknown one, gives the year-month
        // label, which matches the else branch that picks the annual and monthly products below.
        val buyScreenType = refaceApp().config.buyScreenType

        val screenType = when (buyScreenType) {
            "weekly_monthly" -> "bro_hands_month-week"
            "monthly_annual" -> "bro_hands_year-month"
            else -> "bro_hands_year-month"
        }

        // Captured by the click listeners below; the buy click reads skuList[currentPlan - 1], so
        // plan 1 is the first product and plan 2 the second.
        var currentPlan = 1

        viewModel.skuDetails.observe(this) { liveResult ->
            when (liveResult) {
                is LiveResult.Success -> {
                    // Rebuilt on each Success emission, and the buy listener set further down
                    // captures this new list.
                    val skuList = ArrayList<SkuDetails>()
                    findViewById<Group>(R.id.progressElements).visibility = View.GONE
                    findViewById<Group>(R.id.successElements).visibility = View.VISIBLE
                    updateSelector(currentPlan)

                    // Both products are found by fixed ids, and the !! throws if either id is
                    // missing from the loaded list. For "weekly_monthly" the first product is
                    // monthly and the second weekly; otherwise the first is annual and the second
                    // monthly.
                    val (firstSkuDetails, secondSkuDetails) = when (refaceApp().config.buyScreenType) {
                        "weekly_monthly" -> {
                            liveResult.value.run {
                                val firstSku = find { it.sku == "video.reface.apr.bro_monthly_699" }!!
                                val secondSku = find { it.sku == "video.reface.apr.bro_weekly_399" }!!
                                firstSku to secondSku
                            }
                        }
                        else -> {
                            liveResult.value.run {
                                val firstSku = find { it.sku == "video.reface.apr.bro_annual_3999" }!!
                                val secondSku = find { it.sku == "video.reface.apr.bro_monthly_699" }!!
                                firstSku to secondSku
                            }
                        }
                    }
                    skuList.run {
                        add(firstSkuDetails)
                        add(secondSkuDetails)
                    }

                    when (refaceApp().config.buyScreenType) {
                        "weekly_monthly" -> {
                            // Compares the monthly price with the weekly price scaled to 30 days.
                            // For example, weekly 3_990_000 micros becomes 17_100_000, and monthly
                            // 6_990_000 gives (1 - 0.409) * 100 ≈ 59.1, shown as 59 because toInt
                            // truncates.
                            val savePerc =
                                (1 - firstSkuDetails.priceAmountMicros / (secondSkuDetails.priceAmountMicros / 7.0 * 30.0)) * 100
                            findViewById<TextView>(R.id.period1).text = getString(R.string.buy_monthly)
                            findViewById<TextView>(R.id.price1).text = firstSkuDetails.price
                            findViewById<TextView>(R.id.hint1).text = getString(R.string.buy_per_month)
                            findViewById<TextView>(R.id.savePerc).text = getString(R.string.buy_save_perc, savePerc.toInt())
                            findViewById<TextView>(R.id.period2).text = getString(R.string.buy_weekly)
                            findViewById<TextView>(R.id.price2).text = secondSkuDetails.price
                            // Shows the weekly price as a per-month amount in currency units;
                            // 3_990_000 micros becomes 17.1 before formatting.
                            findViewById<TextView>(R.id.hint2).text = getString(
                                R.string.buy_per_month_price,
                                formatPrice(secondSkuDetails.priceAmountMicros / 7.0 * 30.0 / 1_000_000, secondSkuDetails.priceCurrencyCode)
                            )
                        }
                        else -> {
                            // Annual price per month in currency units. For example,
                            // 36_000_000 micros gives 3.0.
                            val monthlyPrice = firstSkuDetails.priceAmountMicros / 12.0 / 1_000_000
                            // Compares the annual price with twelve monthly payments. For example,
                            // annual 39_990_000 against 12 * 6_990_000 = 83_880_000 gives about
                            // 52.3, shown as 52.
                            val savePercent = (1 - firstSkuDetails.priceAmountMicros / (secondSkuDetails.priceAmountMicros * 12.0)) * 100
                            findViewById<TextView>(R.id.period1).text = getString(R.string.buy_annual)
                            findViewById<TextView>(R.id.price1).text = firstSkuDetails.price
                            findViewById<TextView>(R.id.hint1).text = getString(
                                R.string.buy_per_month_price,
                                formatPrice(monthlyPrice, firstSkuDetails.priceCurrencyCode)
                            )
                            findViewById<TextView>(R.id.savePerc).text = getString(R.string.buy_save_perc, savePercent.toInt())
                            findViewById<TextView>(R.id.period2).text = getString(R.string.buy_monthly)
                            findViewById<TextView>(R.id.price2).text = secondSkuDetails.price
                            findViewById<TextView>(R.id.hint2).text = getString(R.string.buy_per_month)
                        }
                    }

                    // Each Success emission sets new listeners that replace the earlier ones, so
                    // the clicks always use the latest products.
                    findViewById<LinearLayout>(R.id.plan1).setOnClickListener {
                        currentPlan = 1
                        updateSelector(currentPlan)
                    }

                    findViewById<LinearLayout>(R.id.plan2).setOnClickListener {
                        currentPlan = 2
                        updateSelector(currentPlan)
                    }

                    findViewById<MaterialButton>(R.id.buttonBuy).setOnClickListener {
                        // Ignores further taps until a billing event clears the flag, so only one
                        // purchase flow starts.
                        if (billingFlowLaunched) return@setOnClickListener
                        billingFlowLaunched = true

                        val skuDetails = skuList[currentPlan - 1]
                        analytics.logEvent(
                            "subscribe_button_click",
                            "product_id" to skuDetails.sku,
                            "screen_type" to screenType,
                            "previous_screen" to intent.getStringExtra("previous_screen")
                        )
                        // The previous_screen extra is null when the caller did not supply it, and
                        // it is then passed on as null to both analytics and billing.
                        refaceApp().billing.initiatePurchaseFlow(
                            this,
                            skuDetails,
                            intent.getStringExtra("previous_screen"),
                            screenType
                        )
                    }
                }

                is LiveResult.Failure<*> -> {
                    // Only reports to Sentry: the progress group stays visible and no buy listener
                    // is set. The !! throws if the failure carries no exception.
                    sentryError(javaClass.simpleName, "error loading sku details", liveResult.exception!!)
                }
            }
        }

        viewModel.billingEvents.observe(this) {
            when (it) {
                "onPurchasesUpdated" -> {
                    billingFlowLaunched = false
                    // If the purchase has completed, the screen returns RESULT_OK to its caller
                    // and closes.
                    val isProPurchased = refaceApp().billing.broPurchased
                    if (isProPurchased) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    // checking if billing is pending for purchase
                    if (refaceApp().billing.pending) {
                        // This check runs independently of the purchased branch above, and closing
                        // the dialog finishes the screen.
                        dialogOk(this, R.string.buy_pending_title, R.string.buy_pending_message) { finish() }
                    }
                }

                "onPurchaseCancelled" -> {
                    // Only clears the guard, so the user can tap buy again without any message.
                    billingFlowLaunched = false
                }
                "onPurchaseError" -> {
                    billingFlowLaunched = false
                    // The screen stays open after this dialog, and the cleared guard lets the user
                    // retry.
                    dialogOk(this, R.string.dialog_oops, R.string.buy_error_message) {}
                }
            }
        }

        // Logged once per onCreate, so a recreated activity logs the screen view again.
        analytics.logEvent(
            "subscription_screen_view",
            "screen_type" to screenType,
            "previous_screen" to intent.getStringExtra("previous_screen")
        )
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback each time the activity returns to the foreground; on first launch this
        // follows the start() already made in onCreate.
        findViewById<VideoView>(R.id.videoView).start()
    }

    private fun formatPrice(price: Double, currencyCode: String): String {
        // Uses the default locale's currency style with the product's own currency code.
        // Currency.getInstance throws for a code it does not recognise.
        val nf = NumberFormat.getCurrencyInstance()
        nf.setCurrency(Currency.getInstance(currencyCode))
        return nf.format(price)
    }

    private fun updateSelector(plan: Int) {
        // The savings label is hidden before the transition when plan 2 is chosen and shown again
        // after it for plan 1, so it is visible only while the first plan is selected.
        if (plan == 2) findViewById<TextView>(R.id.savePerc).visibility = View.INVISIBLE
        // Must come before the constraints change so that the move of the selector frame is
        // animated rather than instant.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.plansContainerLayout))
        val selectedId = if (plan == 1) findViewById<LinearLayout>(R.id.plan1).id
        else findViewById<LinearLayout>(R.id.plan2).id
        // Cloning the current constraints and reconnecting only the left and right edges of the
        // selector frame to the chosen plan keeps all other layout constraints as they are.
        ConstraintSet().also {
            it.clone(findViewById<ConstraintLayout>(R.id.plansContainerLayout))
            it.connect(findViewById<View>(R.id.planSelectorFrame).id, ConstraintSet.LEFT, selectedId, ConstraintSet.LEFT)
            it.connect(findViewById<View>(R.id.planSelectorFrame).id, ConstraintSet.RIGHT, selectedId, ConstraintSet.RIGHT)
            it.applyTo(findViewById<ConstraintLayout>(R.id.plansContainerLayout))
        }
        if (plan == 1) {
            findViewById<TextView>(R.id.savePerc).visibility = View.VISIBLE
        }
    }
}
