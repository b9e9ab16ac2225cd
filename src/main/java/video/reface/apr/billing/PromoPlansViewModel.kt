/*
 * Exposes three lazily created LiveData streams: billing event action names, SKU details wrapped
 * in a loading, success or failure result, and the local Uri of a face-swapped video. Each stream
 * is built only when its property is first read. The video stream asks for a swap, downloads the
 * result bytes with retries, writes them to a cache file and posts that file's Uri. The stored
 * subscription and the cache file tie this work to the ViewModel's lifetime, and onCleared
 * releases both.
 */
package video.reface.apr.billing

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.SkuDetails
import com.github.davidmoten.rx2.RetryWhen
import io.reactivex.BackpressureStrategy
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import video.reface.apr.refaceApp
import video.reface.apr.util.HttpException
import video.reface.apr.util.LiveResult
import video.reface.apr.util.RxHttp
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.sentryError
import video.reface.apr.util.timeout

class PromoPlansViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds only the video swap subscription, assigned the first time video is read.
     */
    private var disposable: Disposable? = null

    val video: LiveData<Uri> by lazy {
        video()
    }
    val skuDetails: LiveData<LiveResult<List<SkuDetails>>> by lazy { skuDetails() }
    val billingEvents: LiveData<String> by lazy { billingEvents() }

    /**
     * A single fixed cache path is shared by the download write, the error cleanup and onCleared,
     * so a later write replaces an earlier file.
     */
    private var resultFile = File(refaceApp().cacheDir, "onboarding-swap.mp4")

    private fun billingEvents(): LiveData<String> {
        // The leading "onPurchasesUpdated" gives observers a value at once, before any real
        // billing event arrives.
        return LiveDataReactiveStreams.fromPublisher(
            refaceApp()
                .billing
                .billingEvents
                .map { it.action }
                .startWith("onPurchasesUpdated")
                .toFlowable(BackpressureStrategy.BUFFER)
        )
    }

    private fun skuDetails(): LiveData<LiveResult<List<SkuDetails>>> {
        // Observers see Loading first, then one Success or one Failure; onErrorReturn turns an
        // error into a final Failure value.
        return LiveDataReactiveStreams.fromPublisher(
            refaceApp()
                .billing
                .skuDetails
                .toObservable()
                .map { LiveResult.Success(it) as LiveResult<List<SkuDetails>> }
                .onErrorReturn { LiveResult.Failure(it) }
                .startWith(LiveResult.Loading())
                .toFlowable(BackpressureStrategy.BUFFER)
        )
    }

    /**
     * The LiveData is returned at once and filled later from a background thread, so it stays
     * empty until the download finishes.
     */
    private fun video(): LiveData<Uri> {
        val videoLD = MutableLiveData<Uri>()
        val faceId = refaceApp().prefs.selectedFaceId
        val swap = refaceApp().config.onboardingScreenGif

        javaClass.simpleName.breadcrumb("starting swap on onboarding/weekly promo activity")

        disposable = refaceApp().reface.swapVideo(
            swap.videoId,
            mapOf(swap.personId to arrayOf(faceId)),
            false
        ).flatMap { url ->
            RxHttp().getBytes(url)
                .subscribeOn(Schedulers.io())
                .retryWhen(
                    RetryWhen
                        .action {
                            // Each retry leaves a breadcrumb naming the error that caused it.
                            javaClass.simpleName.breadcrumb(
                                "retrying getBytes: ${it.throwable()}"
                            )
                        }
                        // client errors (4xx) are not retried
                        .retryIf {
                            // For example, a 404 stops at once, while a 503 or a non-HTTP error is
                            // retried after one second, up to 5 retries, so at most 6 attempts.
                            when (it) {
                                is HttpException -> it.code !in (400..499)
                                else -> true
                            }
                        }
                        .delay(1L, TimeUnit.SECONDS)
                        .maxRetries(5)
                        .build()
                ).timeout(
                    10L,
                    TimeUnit.SECONDS,
                    "fetch onboarding screen swap result video"
                )
        }.observeOn(Schedulers.io())
            .map { bytes ->
                val fos = FileOutputStream(resultFile)
                // use closes the stream even when write throws.
                fos.use {
                    it.write(bytes)
                }
                resultFile
            }
            .map { Uri.fromFile(resultFile) }
            .doOnError { error ->
                if (error is TimeoutException || error is UnknownHostException) {
                    // Timeouts and unknown hosts are only logged as breadcrumbs, and any other
                    // error is reported through sentryError.
                    javaClass.simpleName.breadcrumb("error onboarding swap1 $error")
                } else {
                    javaClass.simpleName.sentryError("error onboarding swap2", error)
                }
            }
            .doOnError {
                // Deletes any partly written file after a failure.
                resultFile.delete()
            }
            .subscribe(
                {
                    // postValue is needed because this runs on an io thread; on error nothing is
                    // posted.
                    videoLD.postValue(it)
                },
                {
                }
            )
        return videoLD
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing first stops an in-flight download before the cached video is deleted.
        disposable?.dispose()
        resultFile.delete()
    }
}
