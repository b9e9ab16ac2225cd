/*
 * Runs one face swap and turns its result into three local files. The swap call and the download
 * form one cached Single for the mp4. The story render and the gif both derive from that Single,
 * so the server call and the download happen only once. post publishes each file to its own
 * LiveData, as a FileProvider uri or as a Failure. Every temp file is recorded in created, and all
 * of them are deleted when the model is cleared.
 */
package video.reface.apr.swap

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.github.davidmoten.rx2.RetryWhen
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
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
import video.reface.apr.util.disposedBy
import video.reface.apr.util.repeatIfShort
import video.reface.apr.util.sentryError
import video.reface.apr.util.timeout
import video.reface.apr.util.videoDir

/**
 * Runs one swap and keeps its result files: the mp4, the story render and the gif, each handed out
 * as a FileProvider uri once it is ready.
 */
class SwapViewModel(app: Application) : AndroidViewModel(app) {

    private val subs = CompositeDisposable()

    /**
     * Non-null once swap has run; it marks the swap as started.
     */
    private var files: SwappedFiles? = null

    /**
     * Guarded by its own lock, because newFile runs on io threads while onCleared runs on the main
     * thread.
     */
    private val created = mutableListOf<File>()

    /**
     * Each starts as Loading and gets at most one Success or Failure.
     */
    val swapMp4: LiveData<LiveResult<Uri>> = MutableLiveData<LiveResult<Uri>>(LiveResult.Loading())
    val swapStory: LiveData<LiveResult<Uri>> = MutableLiveData<LiveResult<Uri>>(LiveResult.Loading())
    val swapGif: LiveData<LiveResult<Uri>> = MutableLiveData<LiveResult<Uri>>(LiveResult.Loading())

    /**
     * Starts the swap once; later calls, as from a recreated activity, keep the running one.
     */
    fun swap(video: VideoToSwap) {
        if (files != null) return
        breadcrumb(TAG, "starting swap of video ${video.videoId}")

        // The result is watermarked unless broPurchased is set; the video URL the server returns
        // is then downloaded with retries.
        val mp4 = refaceApp().reface
            .swapVideo(video.videoId, video.mapForSwap, !refaceApp().billing.broPurchased)
            .flatMap { url ->
                // 4xx errors fail at once; others are retried with a growing wait.
                RxHttp().getBytes(url)
                    .subscribeOn(Schedulers.io())
                    .retryWhen(
                        RetryWhen
                            .action { breadcrumb(TAG, "retrying getBytes: ${it.throwable()}") }
                            .retryIf { !(it is HttpException && it.code in 400..499) }
                            .exponentialBackoff(1, 10, TimeUnit.SECONDS, 1.5)
                            .maxRetries(5)
                            .build()
                    )
                    .timeout(120, TimeUnit.SECONDS, "fetch swap result video")
            }
            .map { bytes -> newFile(".mp4").apply { writeBytes(bytes) } }
            .cache()
        // cache makes the mp4 one shared run: the story, the gif and post all subscribe to it, yet
        // the request and the download happen once. The story uri is handed out only when
        // repeatIfShort completes.
        val story = mp4
            .flatMap { input -> newFile("-story.mp4").let { repeatIfShort(input, it, STORY_DURATION).toSingleDefault(it) } }
            .cache()
        // The gif conversion blocks, so it moves to the io scheduler; an error in the mp4 also
        // fails both the gif and the story.
        val gif = mp4
            .observeOn(Schedulers.io())
            .map { input -> newFile(".gif").apply { mp4ToGif(input, this) } }
            .cache()
        // The three posts subscribe at once, which starts the swap without waiting for any
        // observer.
        files = SwappedFiles(mp4, story, gif).also {
            post(it.mp4, swapMp4)
            post(it.mp4Story, swapStory)
            post(it.gif, swapGif)
        }
    }

    private fun newFile(suffix: String): File =
        File.createTempFile("swap", suffix, videoDir(getApplication<Application>())).also { synchronized(created) { created.add(it) } }

    private fun post(file: Single<File>, liveData: LiveData<LiveResult<Uri>>) {
        // Cast back to the mutable type, because the public fields expose only LiveData.
        val data = liveData as MutableLiveData<LiveResult<Uri>>
        file.subscribe({
            // postValue is used because the result arrives on a background thread.
            data.postValue(LiveResult.Success(FileProvider.getUri(getApplication<Application>(), it)))
        }, {
            // Timeouts and unknown hosts are kept only as breadcrumbs; every other error goes to
            // Sentry.
            if (it is TimeoutException || it is UnknownHostException) {
                breadcrumb(TAG, "error swapping $it")
            } else {
                sentryError(TAG, "error swapping", it)
            }
            data.postValue(LiveResult.Failure(it))
        }).disposedBy(subs)
    }

    /**
     * Stops pending work and deletes the result files.
     */
    override fun onCleared() {
        super.onCleared()
        // Cancels the subscriptions, then deletes every file that newFile recorded, finished or
        // not.
        subs.clear()
        synchronized(created) { created.forEach { it.delete() } }
    }

    companion object {
        private val TAG = SwapViewModel::class.java.simpleName
        private const val STORY_DURATION = 10f
    }
}
