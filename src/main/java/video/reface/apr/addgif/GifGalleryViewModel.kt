/*
 * Backs the add-GIF gallery. It queries the device's GIF images once, lazily, and runs the
 * transcode-and-upload of a chosen GIF, reporting both through LiveData of LiveResult. Work runs
 * on the IO scheduler and results are posted, so observers receive them on the main thread. The
 * subscriptions, the latest transcoder and the loaded cursor belong to this model and are released
 * in onCleared.
 */
package video.reface.apr.addgif

import android.app.Application
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

import video.reface.apr.refaceApp
import video.reface.apr.gif2mp4.GifMp4Transcoder
import video.reface.apr.reface.NoFaceException
import video.reface.apr.reface.RefaceException
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.disposedBy
import video.reface.apr.util.sentryError

class GifGalleryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The device's GIFs, newest first. The MediaStore query starts on first access.
     */
    val imagesCursor: LiveData<LiveResult<Cursor>> by lazy {
        // Runs once per view model, so a configuration change reuses the same cursor instead of
        // querying again.
        queryGifs()
    }

    val uploaded = MutableLiveData<LiveResult<UserGif>>()

    /**
     * Disposed in onCleared, which stops a query or upload still in flight.
     */
    private val subs = CompositeDisposable()
    private var transcoder: GifMp4Transcoder? = null
    /**
     * Written on the IO thread and read in onCleared on the main thread, hence volatile.
     */
    @Volatile
    private var loaded: Cursor? = null

    private fun queryGifs(): LiveData<LiveResult<Cursor>> {
        val data = MutableLiveData<LiveResult<Cursor>>()
        Single.fromCallable {
            // A null cursor becomes a Failure rather than a Success with null.
            refaceApp().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED),
                "${MediaStore.Images.Media.MIME_TYPE} = ?",
                arrayOf("image/gif"),
                "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )!!.also { loaded = it }
        }
            .subscribeOn(Schedulers.io())
            .subscribe(
                { cursor -> data.postValue(LiveResult.Success(cursor)) },
                { exception -> data.postValue(LiveResult.Failure(exception)) }
            )
            .disposedBy(subs)
        return data
    }

    /**
     * Transcodes the GIF to MP4, uploads it to a signed URL and adds it as a video. A video in
     * which no person is found fails with NoFaceException.
     */
    fun uploadGif(uri: Uri) {
        // Loading is posted before any work so the screen can show progress at once; postValue
        // also allows calls off the main thread.
        uploaded.postValue(LiveResult.Loading())

        // Each upload gets a fresh transcoder; the field keeps only the latest one, which
        // onCleared terminates.
        val transcoder = GifMp4Transcoder().also { this.transcoder = it }
        // Uses one fixed cache file, so each upload writes over the previous output.
        val mp4 = File(refaceApp().cacheDir, "upload.mp4")

        // This is a Maybe so that a terminated transcode can end empty. An empty Maybe skips both
        // network steps and completes without calling either callback below, so uploaded stays at
        // Loading.
        Maybe.fromCallable {
            transcoder.transcode(uri, mp4)
            // A terminated run has deleted its partial file, so there is nothing to upload.
            if (transcoder.isTerminated) null else mp4.readBytes()
        }
            .subscribeOn(Schedulers.io())
            .flatMapSingleElement { refaceApp().reface.uploadFile(it, "mp4", "video/mp4") }
            .flatMapSingleElement { url ->
                refaceApp().reface.addVideo(url).map {
                    // Throwing inside map turns the result into an error, which skips Success and
                    // lands in the error callback below.
                    if (it.persons.isEmpty()) throw NoFaceException()
                    UserGif(it.id, url, it.width, it.height, it.persons, true)
                }
            }
            .subscribe({
                uploaded.postValue(LiveResult.Success(it))
            }, {
                // Backend errors, timeouts and a missing network only leave a breadcrumb, and
                // anything else is reported as an error; either way the screen gets the Failure.
                if (it is RefaceException || it is TimeoutException || it is UnknownHostException) {
                    breadcrumb(javaClass.simpleName, "cannot upload gif: $it")
                } else {
                    sentryError(javaClass.simpleName, "cannot upload gif", it)
                }
                uploaded.postValue(LiveResult.Failure(it))
            }).disposedBy(subs)
    }

    override fun onCleared() {
        super.onCleared()
        // Terminates a transcode still running on the IO thread before the subscriptions are
        // disposed.
        transcoder?.terminate()
        subs.dispose()
        // Closed also when the cursor was loaded but not yet delivered.
        loaded?.close()
    }
}
