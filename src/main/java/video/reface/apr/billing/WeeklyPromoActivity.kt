/*
 * Shows a weekly subscription offer over a looping video and runs the purchase of one product.
 * PromoPlansViewModel supplies three LiveData streams that onCreate observes: the video URI, which
 * replaces the progress group with playback; the product details, which show the offer, fill in
 * the price footer and set up the buy button; and billing events, which clear the in-flight flag
 * and decide whether to close. The buy click and the event observer share billingFlowLaunched, so
 * a new purchase can start only after an error, cancel or update event arrives. The screen view
 * and buy clicks are logged with the same screen type and the caller's previous_screen extra.
 */
package video.reface.apr.billing

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import video.reface.apr.BaseActivity
import video.reface.apr.R
import video.reface.apr.refaceApp
import video.reface.apr.util.LiveResult
import video.reface.apr.util.dialogOk
import video.reface.apr.util.sentryError

class WeeklyPromoActivity : BaseActivity() {

    /**
     * The first buy click sets this, and any of the three named billing events clears it; while it
     * is true, further taps on the buy button do nothing.
     */
    private var billingFlowLaunched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_promo)

        // The same value goes into both analytics events and the purchase flow call.
        val screenType = "onboarding_baba_week_trial"

        val viewModel = ViewModelProvider(this).get(PromoPlansViewModel::class.java)

        val progressElements = findViewById<Group>(R.id.progressElements)
        // The progress group stays visible until the video observer hides it, whether or not
        // product details have loaded.
        progressElements.visibility = View.VISIBLE

        findViewById<FloatingActionButton>(R.id.buttonClose)
            .setOnClickListener {
                finish()
            }

        viewModel.video.observe(this) { uri ->
            findViewById<VideoView>(R.id.videoView).setVideoURI(uri)
            // Looping is set inside the prepared listener because that listener is handed the
            // MediaPlayer that plays the video.
            findViewById<VideoView>(R.id.videoView).setOnPreparedListener { it.isLooping = true }
            findViewById<VideoView>(R.id.videoView).setZOrderOnTop(false)
            findViewById<VideoView>(R.id.videoView).start()

            val videoLoading = findViewById<Group>(R.id.progressElements)
            videoLoading.visibility = View.GONE
        }

        viewModel.skuDetails.observe(this) { details ->
            if (details is LiveResult.Success) {
                val successElements = findViewById<Group>(R.id.successElements)
                successElements.visibility = View.VISIBLE
                // Picks the weekly product out of the loaded list by its exact id, and the footer
                // price comes from that entry.
                val weeklySku = details.value.find { it.sku == "video.reface.apr.bro_weekly_299" }!!
                findViewById<TextView>(R.id.footer).text =
                    getString(R.string.promo_weekly_comment, weeklySku.price)

                findViewById<MaterialButton>(R.id.buttonBuy)
                    .setOnClickListener {
                        // Guards against double taps: two quick taps produce one analytics event
                        // and one purchase flow.
                        if (!billingFlowLaunched) {
                            billingFlowLaunched = true
                            analytics.logEvent(
                                "subscribe_button_click",
                                "product_id" to weeklySku.sku,
                                "screen_type" to screenType,
                                "previous_screen" to intent.getStringExtra("previous_screen")
                            )
                            refaceApp().billing.initiatePurchaseFlow(
                                this,
                                weeklySku,
                                intent.getStringExtra("previous_screen"),
                                screenType
                            )
                        }
                    }
            } else if (details is LiveResult.Failure) {
                sentryError(
                    this::class.java.simpleName,
                    "error loading sku details",
                    details.exception!!
                )
            }
        }

        viewModel.billingEvents.observe(this) { event ->
            when (event) {
                // A null event is ignored and leaves the flag unchanged.
                null -> {}
                "onPurchaseError" -> {
                    billingFlowLaunched = false
                    dialogOk(
                        this,
                        R.string.dialog_oops,
                        R.string.buy_error_message
                    ) {}
                }
                "onPurchaseCancelled" -> {
                    billingFlowLaunched = false
                }
                "onPurchasesUpdated" -> {
                    billingFlowLaunched = false
                }
            }
            // After an update, both checks run independently: a confirmed purchase finishes the
            // screen, and a pending one shows a dialog whose callback finishes it.
            if (event == "onPurchasesUpdated") {
                val purchased = refaceApp().billing.broPurchased
                // The screen closes with RESULT_OK once the purchase is confirmed
                if (purchased) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                if (refaceApp().billing.pending) {
                    dialogOk(
                        this,
                        R.string.buy_pending_title,
                        R.string.buy_pending_message
                    ) {
                        finish()
                    }
                }
            }
        }

        analytics.logEvent(
            "subscription_screen_view",
            "screen_type" to screenType,
            "previous_screen" to intent.getStringExtra("previous_screen")
        )
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback when the screen returns to the foreground.
        findViewById<VideoView>(R.id.videoView).start()
    }
}
