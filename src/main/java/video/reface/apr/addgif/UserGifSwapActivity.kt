/*
 * Runs a face swap on a GIF passed in by intent and shows the result as a looping video that can
 * be saved or shared. onCreate reads the GIF and a swap map, starts the swap in SwapViewModel, and
 * animates a progress label with a timer. The view model's swapMp4 result is forwarded into a
 * SingleSubject, which both stops the timer and drives the success or error UI. The share dialog
 * calls back into the listener methods, which hand the view model's outputs to Sharer. Both Rx
 * subscriptions are held in one CompositeDisposable that is cleared in onDestroy.
 */
package video.reface.apr.addgif

import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_swap.*

import video.reface.apr.BaseActivity
import video.reface.apr.R
import video.reface.apr.refaceApp
import video.reface.apr.reface.AddNewFaceException
import video.reface.apr.reface.SafetyNetNegativeException
import video.reface.apr.reface.SwapsQuotaException
import video.reface.apr.reface.TooManyPersonsInFrameException
import video.reface.apr.reface.UpdateRequiredException
import video.reface.apr.share.ShareDialog
import video.reface.apr.share.Sharer
import video.reface.apr.swap.SwapViewModel
import video.reface.apr.swap.VideoToSwap
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.dialogOk
import video.reface.apr.util.dialogSafetyNet
import video.reface.apr.util.dialogUpdate
import video.reface.apr.util.disposedBy

class UserGifSwapActivity : BaseActivity(), ShareDialog.Listener {
    private val subs = CompositeDisposable()
    private lateinit var sharer: Sharer
    private lateinit var model: SwapViewModel

    companion object {
        val TAG = UserGifSwapActivity::class.java.simpleName
        const val TENOR_GIF_ID = "tenor_gif_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the extra the activity finishes before sharer is assigned, which is why
        // onDestroy checks isInitialized.
        if (!intent.hasExtra("USER_GIF")) {
            Log.e(TAG, "no gif supplied")
            finish()
            return
        }

        val gif = intent.getParcelableExtra<UserGif>("USER_GIF")!!

        // The map comes from UserGifPrepareActivity under its USER_GIF_SWAPMAP key and goes into
        // VideoToSwap with the GIF's video_id and persons.
        val map: Map<String, Array<String>> =
            intent.getSerializableExtra(UserGifPrepareActivity.USER_GIF_SWAPMAP) as Map<String, Array<String>>

        model = ViewModelProvider(this).get(SwapViewModel::class.java)
        // The swap starts before the layout is set; its result arrives only through swapMp4,
        // observed below.
        model.swap(VideoToSwap(gif.video_id, gif.persons, map))

        setContentView(R.layout.activity_swap)
        progressElements.isVisible = true
        successElements.isVisible = false
        freeUserElements.isVisible = false

        // buttonStar is removed from the layout, not just hidden.
        rootView.removeView(buttonStar)

        val constraintSet = ConstraintSet()
        constraintSet.clone(rootView)
        // A GIF of width 480 and height 270 gives the ratio "480:270", so videoView keeps the
        // GIF's aspect ratio.
        constraintSet.setDimensionRatio(
            videoView.id,
            "${gif.width}:${gif.height}"
        )
        constraintSet.applyTo(rootView)

        sharer = Sharer(this)

        buttonBack.setOnClickListener {
            finish()
        }

        buttonSave.setOnClickListener {
            breadcrumb(TAG, "save clicked")
            onSave()
        }

        buttonShare.setOnClickListener {
            breadcrumb(TAG, "share clicked")
            ShareDialog().show(supportFragmentManager, null)
        }

        // Bridges the LiveData result into Rx; it fires once, and its first success or error ends
        // the dots timer through takeUntil.
        val videoLoaded = SingleSubject.create<Uri>()

        // Animated "refacing..." dots until the swap result arrives
        Observable.interval(0, 100, TimeUnit.MILLISECONDS)
            .takeUntil(videoLoaded.toObservable())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { n ->
                val dots = ".".repeat((n / 3 % 4).toInt())
                // Ticks come every 100 ms and n / 3 % 4 gives 0 to 3 dots, changing every 300 ms:
                // n = 10 gives 3 dots, n = 12 wraps back to none.
                progress.text = getString(R.string.swap_refacing) + dots
            }
            .subscribe({ }, { })
            .disposedBy(subs)

        // Results that are neither Success nor Failure are ignored. A SingleSubject drops any
        // signal after its first one, so later LiveData updates have no effect.
        model.swapMp4.observe(this, Observer { result ->
            if (result is LiveResult.Success) {
                videoLoaded.onSuccess(result.value)
            } else if (result is LiveResult.Failure) {
                videoLoaded.onError(result.exception!!)
            }
        })

        videoLoaded
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ uri ->
                breadcrumb(TAG, "swap is done")

                val userGif = intent.getParcelableExtra<UserGif>("USER_GIF")
                val source = intent.getStringExtra("source")
                // Only the source "tenor" gives gif_reface_success; any other value, including a
                // missing extra, gives user_gif_reface_success.
                val event = if (source == "tenor") "gif_reface_success" else "user_gif_reface_success"
                analytics.logEvent(
                    event,
                    "id" to userGif.video_id,
                    "source" to source
                )

                progressElements.isVisible = false
                successElements.isVisible = true

                refaceApp().newSuccessfulSwapInSession = true

                videoView.setVideoURI(uri)
                // Looping is set once the player is prepared, so the swapped clip repeats like a
                // GIF.
                videoView.setOnPreparedListener { mp ->
                    mp.isLooping = true
                }
                videoView.start()
            }, { e ->
                progressElements.isVisible = false
                // Each known error type gets its own dialog, and every branch finishes the
                // activity from the dialog's callback.
                when (e) {
                    is SafetyNetNegativeException -> dialogSafetyNet { finish() }
                    is UpdateRequiredException -> dialogUpdate({ finish() })
                    is SwapsQuotaException -> dialogOk(R.string.dialog_swap_limit_title, R.string.dialog_swap_limit_message) { finish() }
                    is AddNewFaceException -> dialogOk(R.string.dialog_oops, R.string.dialog_swap_add_new_face_message) { finish() }
                    is TooManyPersonsInFrameException -> dialogOk(R.string.dialog_oops, R.string.reface_error_video_too_many_persons) { finish() }
                    else -> dialogOk(R.string.dialog_oops, R.string.dialog_smth_went_wrong) { finish() }
                }
            }).disposedBy(subs)
    }

    override fun onDestroy() {
        super.onDestroy()

        if (::sharer.isInitialized) {
            sharer.destroy()
        }
        // Disposes the timer and the result subscription so neither touches views after the
        // activity is destroyed.
        subs.clear()
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback each time the activity returns to the foreground, for example after a
        // share target.
        videoView.start()
    }

    override fun onSave() {
        analytics.logEvent("user_gif_share", "destination" to "download")
        // Save receives both the MP4 and GIF results; the callback confirms with a notification
        // bar message.
        sharer.save(model.swapMp4, model.swapGif) {
            notificationBar.show(getString(R.string.swap_saved))
        }
    }

    override fun onWhatsApp() {
        analytics.logEvent("user_gif_share", "destination" to "whatsapp")
        // The messaging targets here and below share the GIF as image/gif.
        sharer.whatsApp(model.swapGif, "image/gif")
    }

    override fun onMessage() {
        analytics.logEvent("user_gif_share", "destination" to "messages")
        sharer.message(model.swapGif, "image/gif")
    }

    override fun onFBMessenger() {
        analytics.logEvent("user_gif_share", "destination" to "fb_messenger")
        sharer.fbMessenger(model.swapGif, "image/gif")
    }

    override fun onStories() {
        analytics.logEvent("user_gif_share", "destination" to "insta_stories")
        // Stories is the only target that uses swapStory, and it is passed with no MIME type.
        sharer.stories(model.swapStory)
    }

    override fun onShareMore() {
        analytics.logEvent("user_gif_share", "destination" to "more")
        sharer.more(model.swapGif, "image/gif")
    }
}
