/*
 * Runs a promo face-swap screen that shows a timed progress animation until the swap result
 * arrives from PromoViewModel, then loops the result video or shows an error dialog. When SHOW_ADS
 * is set, it also waits for an interstitial ad. promoResult LiveData is bridged into a
 * SingleSubject, and that subject, zipped with the ad when ads are on, both stops the progress
 * ticker and drives the result UI. Both Rx subscriptions sit in one CompositeDisposable, which is
 * cleared in onDestroy. Save and share actions log analytics and hand promoResult to Sharer; a
 * save opens PromoShareDialog, and closing it may show a rating prompt depending on the saved
 * count.
 */
package video.reface.apr.promo

import android.os.Build
import android.os.Bundle
import android.view.View
import android.net.Uri

import androidx.lifecycle.ViewModelProvider

import com.codemybrainsout.ratingdialog.RatingDialog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.Exceptions
import io.reactivex.rxkotlin.Singles
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit

import kotlin.math.min

import kotlinx.android.synthetic.main.activity_promo.*

import video.reface.apr.BaseActivity
import video.reface.apr.R
import video.reface.apr.refaceApp
import video.reface.apr.billing.RxInterstitialAd
import video.reface.apr.reface.AddNewFaceException
import video.reface.apr.reface.SafetyNetNegativeException
import video.reface.apr.reface.SwapsQuotaException
import video.reface.apr.reface.UpdateRequiredException
import video.reface.apr.share.PromoShareDialog
import video.reface.apr.share.Sharer
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.dialogOk
import video.reface.apr.util.dialogSafetyNet
import video.reface.apr.util.dialogUpdate
import video.reface.apr.util.disposedBy

class PromoActivity : BaseActivity(), PromoShareDialog.Listener {

    companion object {
        private val TAG = PromoActivity::class.java.simpleName
    }

    private lateinit var model: PromoViewModel
    private val subs = CompositeDisposable()
    private lateinit var sharer: Sharer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this).get(PromoViewModel::class.java)
        // Falls back to -1 when the intent has no promo id, and that value is then sent in every
        // analytics event.
        model.promoId = intent.getLongExtra("video.reface.apr.PROMO_ID", -1)
        setContentView(R.layout.activity_promo)
        progressElements.visibility = View.VISIBLE
        successElements.visibility = View.GONE
        buttonClose.setOnClickListener { finish() }
        buttonPromoSave.setOnClickListener {
            breadcrumb(TAG, "save to gallery clicked")
            onSave()
        }
        sharer = Sharer(this)
        val showAds = intent.getBooleanExtra("SHOW_ADS", false)
        // Bridges the LiveData result into Rx; a SingleSubject keeps only its first terminal
        // event, so later LiveData emissions have no effect on the UI.
        val videoSubject = SingleSubject.create<Uri>()
        // With ads, wait for both the ad and the swap; a swap error is rethrown after the ad is done
        val doneSingle = if (showAds) Singles.zip(
            RxInterstitialAd(this).adDone,
            videoSubject.materialize()
        ) { _, result ->
            when {
                // materialize turns a swap error into a value, so zip still waits for the ad to
                // finish before the error is rethrown here; a plain zip would fail as soon as the
                // swap fails.
                result.isOnError -> throw Exceptions.propagate(result.error!!)
                else -> result.value!!
            }
        } else videoSubject
        // The bar counts in thousandths, matching the curve computed on each tick below.
        progressBar.max = 1000
        // Ticks every 100 ms until doneSingle emits; if doneSingle errors, takeUntil passes the
        // error on, the empty error handler swallows it, and doOnComplete never fills the bar.
        val progressDisposable: Disposable = Observable
            .interval(0, 100, TimeUnit.MILLISECONDS)
            .takeUntil(doneSingle.toObservable())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Ticks under 100 cover the first 10 seconds, ticks 100 to 149 the next 5 seconds,
                // and later ticks keep the third message.
                val progressMessage = when {
                    it < 100 -> getString(R.string.promo_progress_refacing_1)
                    it < 150 -> getString(R.string.promo_progress_refacing_2)
                    else -> getString(R.string.promo_progress_refacing_3)
                }
                if (progress.text != progressMessage) progress.text = progressMessage
                // Cycles from zero to three dots, changing every 3 ticks; for example, tick 7
                // gives 7/3 = 2, and 2 % 4 = 2 dots.
                progressDots.text = ".".repeat((it / 3 % 4).toInt())
                // Rises toward 1000 without reaching it: tick 0 gives 0, tick 42 gives 500 and
                // tick 378 gives 900.
                val v = (it.toDouble() / (it + 42) * 1000).toInt()
                setProgressValue(v)
            }
            .doOnComplete {
                // Reached only when doneSingle succeeds, so the bar jumps to full just before the
                // result is shown.
                setProgressValue(1000)
            }
            .unsubscribeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { /*ignore progress error*/ })
        progressDisposable.disposedBy(subs)
        // LiveResult cases other than Success and Failure are ignored, and the failure exception
        // is assumed non-null.
        model.promoResult.observe(this) {
            when (it) {
                is LiveResult.Success -> videoSubject.onSuccess(it.value)
                is LiveResult.Failure -> videoSubject.onError(it.exception!!)
            }
        }
        // delay emits on the computation scheduler by default, which is why observeOn returns to
        // the main thread before any view is touched.
        val uiDisposable = doneSingle
            .delay(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ uri ->
                breadcrumb(TAG, "ad and promo-swap are done")
                analytics.logEvent(
                    "promo_reface_success",
                    "id" to model.promoId,
                    "result_id" to model.promoResultId
                )
                progressElements.visibility = View.GONE
                successElements.visibility = View.VISIBLE
                // Sets an app-wide flag so code outside this screen can tell a swap has succeeded
                // in this session.
                refaceApp().newSuccessfulSwapInSession = true
                video.setVideoURI(uri)
                // Looping can only be set on the MediaPlayer, which is available once the video is
                // prepared.
                video.setOnPreparedListener { it.isLooping = true }
                video.start()
            }, {
                // Every branch finishes the activity from its dialog callback, so a failed swap
                // always ends this screen.
                progressElements.visibility = View.GONE
                when (it) {
                    is SafetyNetNegativeException -> dialogSafetyNet { finish() }
                    is UpdateRequiredException -> dialogUpdate({ finish() })
                    is SwapsQuotaException -> dialogOk(R.string.dialog_swap_limit_title, R.string.dialog_swap_limit_message) { finish() }
                    is AddNewFaceException -> dialogOk(R.string.dialog_oops, R.string.dialog_swap_add_new_face_message) { finish() }
                    else -> dialogOk(R.string.dialog_oops, R.string.dialog_smth_went_wrong) { finish() }
                }
            })
        uiDisposable.disposedBy(subs)
    }

    override fun onDestroy() {
        super.onDestroy()
        sharer.destroy()
        // Disposes both the progress ticker and the result subscription so neither touches views
        // after destruction.
        subs.clear()
    }

    override fun onClose() {
        // The counter is incremented before the share dialog opens, so the rating prompt appears
        // after the 1st, 11th, 21st save and so on.
        if (refaceApp().prefs.promoSavedCount % 10 == 1)
            rateDialog()
    }

    override fun onShareMore() {
        analytics.logEvent(
            "promo_share",
            "destination" to "more",
            "id" to model.promoId,
            "result_id" to model.promoResultId,
        )
        // Passes the LiveData itself rather than a resolved Uri; the same holds for the other
        // share targets.
        sharer.more(model.promoResult, "video/mp4")
    }

    override fun onMessenger() {
        analytics.logEvent(
            "promo_share",
            "destination" to "fb_messenger",
            "id" to model.promoId,
            "result_id" to model.promoResultId,
        )
        sharer.fbMessenger(model.promoResult, "video/mp4")
    }

    override fun onWhatsApp() {
        analytics.logEvent(
                "promo_share",
                "destination" to "whatsapp",
                "id" to model.promoId,
                "result_id" to model.promoResultId,
        )
        sharer.whatsApp(model.promoResult, "video/mp4")
    }

    override fun onInstagram() {
        analytics.logEvent(
            "promo_share",
            "destination" to "insta_post",
            "id" to model.promoId,
            "result_id" to model.promoResultId,
        )
        sharer.instagram(model.promoResult)
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback when the screen returns to the foreground.
        video.start()
    }

    private fun rateDialog() {
        val dialog = RatingDialog.Builder(this)
            .threshold(4F)
            .positiveButtonText(getString(R.string.rate_us_not_now))
            .negativeButtonText(getString(R.string.rate_us_never))
            .formCancelText(getString(R.string.rate_us_cancel))
            .formSubmitText(getString(R.string.rate_us_submit))
            .ratingBarColor(R.color.colorYellow)
            .positiveButtonTextColor(R.color.colorMaterialButton)
            .negativeButtonTextColor(R.color.colorMaterialButton)
            .onRatingChanged(object : RatingDialog.Builder.RatingDialogListener {
                override fun onRatingSelected(rating: Float, thresholdCleared: Boolean) {
                    analytics.logEvent("rate_us_rating", "rating" to rating.toInt())
                }
            })
            .onRatingBarFormSumbit(object : RatingDialog.Builder.RatingDialogFormListener {
                override fun onFormSubmitted(feedback: String) {
                    // Keeps at most the first 100 characters of the feedback; shorter text is
                    // logged whole.
                    val feedbackTrimmed = feedback.substring(0, min(100, feedback.length))
                    analytics.logEvent("rate_us_feedback", "feedback" to feedbackTrimmed)
                }
            })
            .build()
        dialog.setOnShowListener { analytics.logEvent("rate_us_shown") }
        dialog.show()
    }

    private fun setProgressValue(progress: Int) {
        // The animated setProgress overload exists only from API 24, so older devices set the
        // value without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progress, true)
        } else {
            progressBar.progress = progress
        }
    }

    private fun onSave() {
        analytics.logEvent(
            "promo_share",
            "destination" to "download",
            "id" to model.promoId,
            "result_id" to model.promoResultId,
        )
        // Read at click time, so the callback stores that value plus one even if the count changed
        // in between.
        val savedCount = refaceApp().prefs.promoSavedCount
        sharer.save(model.promoResult, null) {
            refaceApp().prefs.promoSavedCount = savedCount + 1
            val dlg = PromoShareDialog()
            dlg.show(supportFragmentManager, null)
        }
    }
}
