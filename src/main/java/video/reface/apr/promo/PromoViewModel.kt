/*
 * Produces a promo video for the selected face and publishes it as a content Uri through LiveData
 * that starts in Loading and ends in Success or Failure. The swap path asks the reface service for
 * a result, downloads the swapped video bytes with retries and a timeout, and writes them to a
 * file in the video directory. The framed path also loads a frame bitmap and the face bitmap and
 * passes all three to PromoRenderer, whose compose step yields the file. The ratio path re-encodes
 * the stored swap result to a 0.5 width-to-height ratio. Every subscription goes into one
 * CompositeDisposable that onCleared clears before deleting the produced files.
 */
package video.reface.apr.promo

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.github.davidmoten.rx2.RetryWhen
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import video.reface.apr.FileProvider
import video.reface.apr.refaceApp
import video.reface.apr.util.HttpException
import video.reface.apr.util.LiveResult
import video.reface.apr.util.RxHttp
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.cachedBitmap
import video.reface.apr.util.disposedBy
import video.reface.apr.util.getVideoResolution
import video.reface.apr.util.makeNewRatio
import video.reface.apr.util.sentryError
import video.reface.apr.util.timeout
import video.reface.apr.util.videoDir

class PromoViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        private val TAG = PromoViewModel::class.java.simpleName
    }

    /**
     * Read when a swap starts, so it must be set before promoResult is first accessed.
     */
    var promoId: Long = -1

    /**
     * Assigned only when a swap or render succeeds; promo8x16 dereferences it with !!, so that
     * path needs a finished result first.
     */
    private var resultFile: File? = null

    private var result8x16File: File? = null

    private var subs = CompositeDisposable()

    private fun promo8x16(): LiveData<LiveResult<Uri>> {

        val file = resultFile!!

        val resolution = getVideoResolution(file.path)

        // Compares the video's width-to-height ratio with 0.5. For example, 1080x1920 gives 0.5625
        // / 0.5 = 1.125, which is above 1, so the video is re-encoded. 960x1920 gives exactly 1.0,
        // so the existing result is returned.
        val aspectRatio = (resolution.width.toFloat() / resolution.height) / 0.5f

        if (aspectRatio > 1) {
            val liveData = MutableLiveData<LiveResult<Uri>>(LiveResult.Loading())

            // resolveSibling writes the re-encoded output into the same directory as the source
            // video.
            val filePath8x16 = file.resolveSibling("doublicat8x16.mp4")
            result8x16File = filePath8x16

            val s = makeNewRatio(file, filePath8x16, 0.5f)
                .subscribe({
                    val fileUri = FileProvider.getUri(refaceApp(), result8x16File!!)
                    liveData.postValue(LiveResult.Success(fileUri))
                }, {
                    sentryError(TAG, "error generating promo 8x16", it)
                    liveData.postValue(LiveResult.Failure(it))
                })
            s.disposedBy(subs)
            return liveData
        } else {
            // Reuses the lazy swap LiveData, so no new work starts here.
            return promoResult
        }
    }

    /**
     * Overwritten with the id of each promo result the service returns. It is set inside the Rx
     * chain, before the download finishes.
     */
    var promoResultId: Long = -1

    /**
     * lazy starts the network swap at most once per view model, on first read. Later observers get
     * the same LiveData.
     */
    val promoResult: LiveData<LiveResult<Uri>> by lazy {
        promoSwap()
    }

    internal fun promoSwap(): LiveData<LiveResult<Uri>> {
        breadcrumb(TAG, "starting swap promo id $promoId")

        val liveData = MutableLiveData<LiveResult<Uri>>(LiveResult.Loading())

        val selectedFaceId = refaceApp().prefs.selectedFaceId

        val s = refaceApp()
            .reface
            .promo(selectedFaceId, promoId)
            .flatMap { promoResult ->

                promoResultId = promoResult.id

                // Retries wait about 1 s, then 1.5 s, 2.25 s and so on, each delay capped at 10 s,
                // for at most 5 retries. HTTP 4xx errors fail at once. The 120 s timeout bounds
                // the whole retried download.
                RxHttp()
                    .getBytes(promoResult.swapped_path)
                    .subscribeOn(Schedulers.io())
                    .retryWhen(
                        RetryWhen
                            .action { breadcrumb(TAG, "retrying getBytes: ${it.throwable()}") }
                            // client errors (4xx) are not retried
                            .retryIf { !(it is HttpException && it.code in 400..499) }
                            .exponentialBackoff(1, 10, TimeUnit.SECONDS, 1.5)
                            .maxRetries(5)
                            .build()
                    )
                    .timeout(120, TimeUnit.SECONDS, "fetch promo result video")
            }
            .map {
                // The file name is fixed, so each run overwrites the previous result in the video
                // directory.
                val file = File(videoDir(refaceApp()), "doublicat.mp4")
                file.outputStream().use { stream ->
                    stream.write(it)
                }
                file
            }
            .subscribe({
                resultFile = it
                val fileUri = FileProvider.getUri(refaceApp(), it)
                liveData.postValue(LiveResult.Success(fileUri))
            }, {
                // Timeouts and unknown hosts are only left as breadcrumbs, while other errors are
                // reported. Both cases still post Failure.
                if (it is TimeoutException || it is UnknownHostException) {
                    breadcrumb(TAG, "error generating promo $it")
                } else {
                    sentryError(TAG, "error generating promo", it)
                }
                liveData.postValue(LiveResult.Failure(it))
            })
        s.disposedBy(subs)
        return liveData
    }

    private fun promoSwapWithFrame(): LiveData<LiveResult<Uri>> {
        breadcrumb(TAG, "starting swap/render promo id $promoId")

        val liveData = MutableLiveData<LiveResult<Uri>>(LiveResult.Loading())

        val selectedFaceId = refaceApp().prefs.selectedFaceId

        // Loads the face record a second time just to fetch its image bitmap. Nothing runs until
        // the zip below subscribes.
        val faceBitmapRx = refaceApp()
            .db
            .faceDao()
            .load(selectedFaceId)
            .subscribeOn(Schedulers.io())
            .toSingle()
            .flatMap { cachedBitmap(it.imageUrl) }

        val s = refaceApp()
            .db
            .faceDao()
            .load(selectedFaceId)
            .subscribeOn(Schedulers.io())
            .flatMapSingle { face ->
                refaceApp().reface.promo(face.id, promoId)
            }
            .flatMap { promoResult ->

                promoResultId = promoResult.id

                val singleTimeout = RxHttp()
                    .getBytes(promoResult.swapped_path)
                    .subscribeOn(Schedulers.io())
                    .retryWhen(
                        RetryWhen
                            .action { breadcrumb(TAG, "retrying getBytes: ${it.throwable()}") }
                            // client errors (4xx) are not retried
                            .retryIf { !(it is HttpException && it.code in 400..499) }
                            .exponentialBackoff(1, 10, TimeUnit.SECONDS, 1.5)
                            .maxRetries(5)
                            .build()
                    )
                    .timeout(120, TimeUnit.SECONDS, "fetch promo result video")

                val frameSingle = cachedBitmap(promoResult.frame_url)

                // Waits for all three sources: the video bytes, the frame bitmap and the face
                // bitmap. If any of them fails, the whole chain fails.
                Singles.zip(
                    singleTimeout,
                    frameSingle,
                    faceBitmapRx
                ) { promoSourceVideo, frameImage, faceImage ->
                    PromoRenderer(
                        refaceApp(),
                        promoResult,
                        promoSourceVideo,
                        frameImage,
                        faceImage
                    )
                }.flatMap { it.compose() }
            }
            .subscribe({
                resultFile = it
                val fileUri = FileProvider.getUri(refaceApp(), it)
                liveData.postValue(LiveResult.Success(fileUri))
            }, {
                if (it is TimeoutException || it is UnknownHostException) {
                    breadcrumb(TAG, "error generating promo $it")
                } else {
                    sentryError(TAG, "error generating promo", it)
                }
                liveData.postValue(LiveResult.Failure(it))
            })
        s.disposedBy(subs)
        return liveData
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing first disposes the pending chains, so their callbacks do not run once the files
        // are being removed. Null files are skipped.
        subs.clear()
        resultFile?.delete()
        result8x16File?.delete()
    }
}
