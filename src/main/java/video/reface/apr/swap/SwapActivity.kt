/*
 * Runs the result screen of a catalogue gif swap. onCreate starts the swap in SwapViewModel, which
 * keeps it across recreation, and turns the mp4 LiveData into a single Rx result. When the
 * SHOW_ADS extra is true, that result also waits for an interstitial ad. The dots animation, the
 * success view and the error dialogs all hang off that one result. Saving and sharing hand the
 * model's LiveData to Sharer, so a button pressed before the swap is done acts once the file is
 * ready. The star button follows and edits the favourites tables.
 */
package video.reface.apr.swap

import android.net.Uri
import android.os.Bundle

import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.Exceptions
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_swap.*

import video.reface.apr.R
import video.reface.apr.billing.RxInterstitialAd
import video.reface.apr.data.Star
import video.reface.apr.refaceApp
import video.reface.apr.reface.AddNewFaceException
import video.reface.apr.reface.SafetyNetNegativeException
import video.reface.apr.reface.SwapsQuotaException
import video.reface.apr.reface.TooManyPersonsInFrameException
import video.reface.apr.reface.UpdateRequiredException
import video.reface.apr.share.ShareDialog
import video.reface.apr.share.Sharer
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.dialogOk
import video.reface.apr.util.dialogSafetyNet
import video.reface.apr.util.dialogUpdate
import video.reface.apr.util.disposedBy
import video.reface.apr.util.sentryError

/**
 * Swap result of a catalogue gif: swaps the faces of the "swapmap" extra, shows the result video
 * (after an interstitial ad when SHOW_ADS is set), and saves, shares and stars it.
 */
class SwapActivity : GifSwapActivity(), ShareDialog.Listener {

    /**
     * Holds the favourites watch, the star changes, the dots and the result subscriptions;
     * onDestroy clears them all.
     */
    private val subs = CompositeDisposable()
    private lateinit var sharer: Sharer
    private lateinit var model: SwapViewModel
    /**
     * Mirrors the database rather than the last click, so toggleStar knows whether to delete or to
     * save.
     */
    private var starred = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        @Suppress("UNCHECKED_CAST")
        val map = intent.getSerializableExtra(SwapPrepareActivity.SWAPMAP) as Map<String, Array<String>>

        model = ViewModelProvider(this).get(SwapViewModel::class.java)
        // The model ignores this call when a swap is already running, so a recreated activity
        // picks up the same result.
        model.swap(VideoToSwap(gif.video_id, gif.persons, map))

        setContentView(R.layout.activity_swap)
        progressElements.isVisible = true
        successElements.isVisible = false
        freeUserElements.isVisible = false

        // Gives the video view the gif's aspect ratio, for example 480:270, before any video is
        // loaded.
        ConstraintSet().apply {
            clone(rootView)
            setDimensionRatio(videoView.id, "${gif.width}:${gif.height}")
            applyTo(rootView)
        }

        sharer = Sharer(this)

        buttonBack.setOnClickListener { finish() }
        buttonSave.setOnClickListener {
            breadcrumb(TAG, "save clicked")
            onSave()
        }
        buttonShare.setOnClickListener {
            breadcrumb(TAG, "share clicked")
            ShareDialog().show(supportFragmentManager, null)
        }

        // The star follows the favourites table, so it also shows a star set on another screen.
        refaceApp().db.starDao().watch(gif.id)
            .map { it.isNotEmpty() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                starred = it
                buttonStar.isSelected = it
            }, { sentryError(TAG, "cannot watch favorites", it) })
            .disposedBy(subs)
        buttonStar.setOnClickListener { toggleStar() }

        // A new subject is made in each onCreate. On recreation the model's LiveData hands over
        // its stored value at once, and the first Success or Failure settles the subject, while
        // Loading is skipped.
        val videoLoaded = SingleSubject.create<Uri>()
        model.swapMp4.observe(this) {
            when (it) {
                is LiveResult.Success -> videoLoaded.onSuccess(it.value)
                is LiveResult.Failure -> videoLoaded.onError(it.exception!!)
                else -> {}
            }
        }
        // With ads, the result shows once both the ad and the swap are done; a swap error is
        // rethrown after the ad.
        val done = if (intent.getBooleanExtra(SHOW_ADS, false)) Singles.zip(
            RxInterstitialAd(this).adDone,
            videoLoaded.materialize()
        ) { _, result ->
            if (result.isOnError) throw Exceptions.propagate(result.error!!) else result.value!!
        } else videoLoaded

        // Animated "refacing..." dots until the result is shown.
        Observable.interval(0, 100, TimeUnit.MILLISECONDS)
            .takeUntil(done.toObservable())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ n ->
                progress.text = getString(R.string.swap_refacing) + ".".repeat((n / 3 % 4).toInt())
            }, { })
            .disposedBy(subs)

        // Runs on the main thread because it touches views; success also sets the app's
        // newSuccessfulSwapInSession flag.
        done
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ uri ->
                breadcrumb(TAG, "swap is done")
                analytics.logEvent("gif_reface_success", "id" to gif.id)
                progressElements.isVisible = false
                successElements.isVisible = true
                refaceApp().newSuccessfulSwapInSession = true
                videoView.setVideoURI(uri)
                // Looping is set in the prepared callback, because that callback is where the
                // MediaPlayer is handed over.
                videoView.setOnPreparedListener { it.isLooping = true }
                videoView.start()
            }, { e ->
                progressElements.isVisible = false
                // Each known failure gets its own dialog, and every dialog closes the screen,
                // since there is no result to show.
                when (e) {
                    is SafetyNetNegativeException -> dialogSafetyNet { finish() }
                    is UpdateRequiredException -> dialogUpdate({ finish() })
                    is SwapsQuotaException -> dialogOk(R.string.dialog_swap_limit_title, R.string.dialog_swap_limit_message) { finish() }
                    is AddNewFaceException -> dialogOk(R.string.dialog_oops, R.string.dialog_swap_add_new_face_message) { finish() }
                    is TooManyPersonsInFrameException -> dialogOk(R.string.dialog_oops, R.string.reface_error_video_too_many_persons) { finish() }
                    else -> dialogOk(R.string.dialog_oops, R.string.dialog_smth_went_wrong) { finish() }
                }
            })
            .disposedBy(subs)
    }

    /**
     * Starring stores the gif and a Star for it; unstarring removes the Star.
     */
    private fun toggleStar() {
        val db = refaceApp().db
        // When starring, andThen stores the gif row first, and the Star is written only after that
        // save completes.
        val change = if (starred) {
            db.starDao().delete(gif.id)
        } else {
            db.gifDao().save(gif).andThen(db.starDao().save(Star(gif.id, System.currentTimeMillis())))
        }
        // The star button is not changed here; it follows once the watch sees the new rows.
        change.subscribeOn(Schedulers.io())
            .subscribe({ }, { sentryError(TAG, "cannot update favorites", it) })
            .disposedBy(subs)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops Sharer's waiting observers and all subscriptions; the model and its swap stay
        // alive when this is only a recreation.
        sharer.destroy()
        subs.clear()
    }

    override fun onResume() {
        super.onResume()
        videoView.start()
    }

    override fun onSave() {
        analytics.logEvent("gif_share", "destination" to "download")
        // Saves both the mp4 and the gif; the bar appears only after both are stored.
        sharer.save(model.swapMp4, model.swapGif) {
            notificationBar.show(getString(R.string.swap_saved))
        }
    }

    override fun onWhatsApp() {
        analytics.logEvent("gif_share", "destination" to "whatsapp")
        // The messaging targets get the gif, not the mp4.
        sharer.whatsApp(model.swapGif, "image/gif")
    }

    override fun onMessage() {
        analytics.logEvent("gif_share", "destination" to "messages")
        sharer.message(model.swapGif, "image/gif")
    }

    override fun onFBMessenger() {
        analytics.logEvent("gif_share", "destination" to "fb_messenger")
        sharer.fbMessenger(model.swapGif, "image/gif")
    }

    override fun onStories() {
        analytics.logEvent("gif_share", "destination" to "insta_stories")
        // Stories use the separate story render, not the plain mp4.
        sharer.stories(model.swapStory)
    }

    override fun onShareMore() {
        analytics.logEvent("gif_share", "destination" to "more")
        sharer.more(model.swapGif, "image/gif")
    }

    companion object {
        private val TAG = SwapActivity::class.java.simpleName
    }
}
